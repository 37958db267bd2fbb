/*
 * Fans out battery, connectivity and media/SD-card broadcasts to a static set of listeners whose
 * callbacks do nothing by default. Adding and removing a listener is posted as a message through a
 * HandlerUtil.StaticHandler. The message handler registers the shared receiver when the first
 * listener arrives and unregisters it when the last one leaves. The receiver keeps the latest
 * battery intent so that each newly added listener is given it at once.
 */
package com.cyvolio.xunleitv.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Message;

import com.cyvolio.common.androidutil.HandlerUtil;
import com.cyvolio.common.env.Env;
import com.cyvolio.common.log.XLLog;

import java.util.HashSet;
import java.util.Set;

public class XLBroadcast {

	private final static String TAG = XLBroadcast.class.getSimpleName();

	private static final int MSG_ADDLISTENER = 5001;
	private static final int MSG_REMOVELISTENER = 5002;

	/**
	 * A subclass overrides only the events it needs; each callback gets the broadcast intent
	 * itself.
	 */
	public static abstract class XLBroadcastListener {

		public void onNetworkStateChange(Intent intent) {

		}

		public void onBetrryStateChanged(Intent intent) {

		}

		public void onSDcardMounted(Intent intent) {
			
		}
		
		public void onSDcardUnmounted(Intent intent) {
			
		}
		
		public void onSDcardRemoved(Intent intent) {
			
		}
		
		public void onSDcardReady(Intent intent) {
			
		}
		
		public void onSDcardShared(Intent intent) {
			
		}

	}

	/**
	 * Being a set, adding the same listener twice keeps one entry, and the order of callbacks is
	 * not defined.
	 */
	private static final Set<XLBroadcastListener> mListenerList = new HashSet<XLBroadcast.XLBroadcastListener>();

	private static final BasicXLReceiver mRecerver = new BasicXLReceiver();

	/**
	 * A copy of the last battery broadcast; it is replayed to each new listener and kept after the
	 * receivers are unregistered.
	 */
	private static Intent mLastBatteryIntent = null;

	private static final HandlerUtil.MessageListener mHandlerListener = new HandlerUtil.MessageListener() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ADDLISTENER:
				if (msg.obj == null || !(msg.obj instanceof XLBroadcastListener)) {
					break;
				}

				XLBroadcastListener lis = (XLBroadcastListener) msg.obj;
				// Receivers are registered only when the set is empty before the add, so the first
				// listener triggers registration and duplicates do not register again.
				if (mListenerList.isEmpty()) {
					registerReceivers();
				}
				mListenerList.add(lis);

				if (mLastBatteryIntent != null) {
					lis.onBetrryStateChanged(mLastBatteryIntent);
				}

				break;

			case MSG_REMOVELISTENER:
				if (msg.obj == null || !(msg.obj instanceof XLBroadcastListener)) {
					break;
				}

				XLBroadcastListener lis1 = (XLBroadcastListener) msg.obj;
				// Receivers are unregistered once no listener is held.
				if (mListenerList.remove(lis1) && mListenerList.isEmpty()) {
					try {
						Env.getContext().unregisterReceiver(mRecerver);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			default:
				break;
			}
		}
	};

	private static void registerReceivers() {
		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
			intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			Env.getContext().registerReceiver(mRecerver, intentFilter);
			
			/**
			 * @Desp 注册SD卡的action消息
			 */
			IntentFilter sdcardintentFilter = new IntentFilter();

			sdcardintentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			sdcardintentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			sdcardintentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
			sdcardintentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
			sdcardintentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
			sdcardintentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
			sdcardintentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);

			// Media broadcasts carry a file: data URI, so this filter needs the "file" scheme to
			// match them.
			sdcardintentFilter.addDataScheme("file");
			Env.getContext().registerReceiver(mRecerver, sdcardintentFilter);
		}
	}

	public static boolean registerBroadcastListener(XLBroadcastListener lis) {

		// The listener is added, and the receivers registered, when the message runs, not during this call.
		Message msg = new HandlerUtil.StaticHandler(mHandlerListener)
				.obtainMessage(MSG_ADDLISTENER);
		msg.obj = lis;
		msg.sendToTarget();

		// Always returns true, even for a null listener, which the handler then ignores.
		return true;
	}

	public static boolean unregisterBroadcastListener(XLBroadcastListener lis) {

		Message msg = new HandlerUtil.StaticHandler(mHandlerListener)
				.obtainMessage(MSG_REMOVELISTENER);
		msg.obj = lis;
		msg.sendToTarget();

		return true;
	}

	private static class BasicXLReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			XLLog.log(TAG, "onReceive action = " + action);
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {

				for (XLBroadcastListener lis : mListenerList) {

					lis.onNetworkStateChange(intent);
				}

			} else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {

				// The intent is copied so the stored value does not depend on the receiver's
				// intent object after onReceive returns.
				mLastBatteryIntent = new Intent(intent);

				for (XLBroadcastListener lis : mListenerList) {

					lis.onBetrryStateChanged(intent);
				}

			} else if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {

				for (XLBroadcastListener lis : mListenerList) {

					lis.onSDcardMounted(intent);
				}

			} 
			
			else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {

				for (XLBroadcastListener lis : mListenerList) {

					lis.onSDcardUnmounted(intent);
				}

			} 
			
			else if (Intent.ACTION_MEDIA_REMOVED.equals(action) || Intent.ACTION_MEDIA_BAD_REMOVAL.equals(action)) {

				for (XLBroadcastListener lis : mListenerList) {

					lis.onSDcardRemoved(intent);
				}

			} 
			
			else if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {

				// The end of a media scan is reported as the card being ready.
				for (XLBroadcastListener lis : mListenerList) {

					lis.onSDcardReady(intent);
				}

			} 
			else if (Intent.ACTION_MEDIA_SHARED.equals(action)) {

				for (XLBroadcastListener lis : mListenerList) {

					lis.onSDcardShared(intent);
				}

			} 
		}
	}
}
