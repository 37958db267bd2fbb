/*
 * On an uncaught exception, writes its stack trace to a new crash-<millis>.log file in
 * PathConfig.getCrashLogDir(). It then passes the exception to the handler that was installed
 * before init, so the platform's normal crash handling still runs.
 */
package com.cyvolio.common.log;

import android.content.Context;

import com.cyvolio.common.config.PathConfig;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.Thread.UncaughtExceptionHandler;

/** Writes an uncaught exception to PathConfig's crash log folder, then hands it on. */
public class CrashHandler implements UncaughtExceptionHandler {
	private static final String TAG = "CrashHandler";
	private static CrashHandler sInstance;
	private UncaughtExceptionHandler mDefaultHandler;

	public static synchronized CrashHandler getInstance() {
		if (sInstance == null) {
			sInstance = new CrashHandler();
		}
		return sInstance;
	}

	public void init(Context context) {
		// The check stops a second init from saving this handler as its own predecessor, which
		// would make it call itself without end.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			PrintWriter out = new PrintWriter(new FileWriter(PathConfig.getCrashLogDir() + "/crash-"
					+ System.currentTimeMillis() + ".log"));
			ex.printStackTrace(out);
			out.close();
		} catch (Exception e) {
			XLLog.log(TAG, e.getMessage());
		}
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
