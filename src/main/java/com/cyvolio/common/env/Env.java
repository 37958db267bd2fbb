/*
 * Holds the application context and a start timestamp in statics, so code with no context of its
 * own can reach system services. setContext must run before any getter relies on the context.
 */
package com.cyvolio.common.env;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.SystemClock;

import java.util.List;

/** The application context and start time, for code that has no context of its own. */
public class Env {
	private static Context sContext;
	private static long sAppStartTime;

	public static Context getContext() {
		return sContext;
	}

	public static void setContext(Context context) {
		sContext = context;
	}

	/**
	 * elapsedRealtime counts from boot, including sleep, and ignores wall-clock changes. If this
	 * is never called, the start stays 0 and getAppRunTime gives the time since boot.
	 */
	public static void setAppStartTime() {
		sAppStartTime = SystemClock.elapsedRealtime();
	}

	/** Milliseconds since setAppStartTime. */
	public static long getAppRunTime() {
		return SystemClock.elapsedRealtime() - sAppStartTime;
	}

	public static boolean isAppInForeground() {
		ActivityManager am = (ActivityManager) sContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null) {
			for (RunningAppProcessInfo info : processes) {
				// Only a process named exactly like the package matches, so a separate ":name"
				// process of the app is not checked. No match gives false.
				if (info.processName.equals(sContext.getPackageName())) {
					return info.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
			}
		}
		return false;
	}
}
