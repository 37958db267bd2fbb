/*
 * Reports facts about the device: the storage roots and their sizes through SDCardUtil, the screen
 * metrics, build values, the device id, and a random peer id kept across launches. Every call that
 * reads resources, preferences or system services goes through Env.getContext(), so Env.setContext
 * must have run first.
 */
package com.cyvolio.common.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.cyvolio.common.androidutil.SDCardUtil;
import com.cyvolio.common.env.Env;

import java.util.UUID;

/** Facts about this device. Storage roots end in '/'. */
public class DevConfig {
	private static final String PREFS = "dev_config";
	private static final String KEY_PEER_ID = "peer_id";

	public static String getSDCardDir() {
		return SDCardUtil.getPrimarySDCard();
	}

	public static String getSlaveSDCard() {
		return SDCardUtil.getSlaveSDCard();
	}

	/**
	 * Read on every call and not cached. Width and height are in pixels, and density is the scale
	 * factor, e.g. 2.0 means 2 pixels per dp.
	 */
	private static DisplayMetrics metrics() {
		return Env.getContext().getResources().getDisplayMetrics();
	}

	public static int getScreenWidth() {
		return metrics().widthPixels;
	}

	public static int getScreenHeight() {
		return metrics().heightPixels;
	}

	public static float getScreenDensity() {
		return metrics().density;
	}

	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static String getBrand() {
		return Build.BRAND == null ? "" : Build.BRAND;
	}

	/** A stable id of this device: made once, then kept in the preferences. */
	public static synchronized String getPeerId() {
		// Being synchronized keeps two first calls from each making and storing a different id.
		SharedPreferences sp = Env.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String peerId = sp.getString(KEY_PEER_ID, null);
		if (peerId == null) {
			// e.g. 123e4567-e89b-12d3-a456-426614174000 loses its dashes, keeps the first 16 hex
			// digits and upper-cases them, giving 123E4567E89B12D3.
			peerId = UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase();
			// commit writes synchronously, so the id is on disk before it is returned.
			sp.edit().putString(KEY_PEER_ID, peerId).commit();
		}
		return peerId;
	}

	public static String getIMEI() {
		try {
			TelephonyManager tm = (TelephonyManager) Env.getContext().getSystemService(Context.TELEPHONY_SERVICE);
			// Without phone-state permission this throws a SecurityException. That exception and a
			// null result both fall back to the fixed string below.
			String imei = tm.getDeviceId();
			if (imei != null) {
				return imei;
			}
		} catch (RuntimeException e) {
			// no permission or no telephony: fall through
		}
		return "000000000000000";
	}

	/**
	 * Both sizes measure the primary card from getSDCardDir; the secondary card is not counted.
	 */
	public static long getTotalExternalMemorySize() {
		return SDCardUtil.getTotalSizeOf(getSDCardDir());
	}

	public static long getFreeExternalMemorySize() {
		return SDCardUtil.getAvailableSizeOf(getSDCardDir());
	}
}
