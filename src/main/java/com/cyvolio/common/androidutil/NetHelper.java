/*
 * Answers questions about the active network from ConnectivityManager: whether it is connected,
 * its type, and a rough speed class for mobile networks. A missing service or no active network
 * reads as not connected.
 */
package com.cyvolio.common.androidutil;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/** Connectivity queries. */
public class NetHelper {
	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	/** The active network's ConnectivityManager type (TYPE_WIFI 1, TYPE_MOBILE 0), -1 when none. */
	public static int getNetType(Context context) {
		NetworkInfo info = activeNetwork(context);
		// A network that exists but is not connected also gives -1.
		return info != null && info.isConnected() ? info.getType() : -1;
	}

	/** 0 none, 1 Wi-Fi, 2 2G, 3 3G, 4 4G. */
	public static int netType(Context context) {
		NetworkInfo info = activeNetwork(context);
		if (info == null || !info.isConnected()) {
			return 0;
		}
		// Any connected network that is not mobile, Wi-Fi or otherwise, counts as 1.
		if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return 1;
		}
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return 2;
		case TelephonyManager.NETWORK_TYPE_LTE:
			return 4;
		// Every mobile subtype not listed, unknown ones included, counts as 3G; only LTE counts as
		// 4G.
		default:
			return 3;
		}
	}

	public static boolean isWifi(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isMobileNet(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}
}
