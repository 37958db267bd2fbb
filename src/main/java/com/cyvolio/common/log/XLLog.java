package com.cyvolio.common.log;

import android.util.Log;

/** Debug log of the whole app. */
public class XLLog {
	public static void log(String tag, String msg) {
		Log.d(tag, msg == null ? "null" : msg);
	}
}
