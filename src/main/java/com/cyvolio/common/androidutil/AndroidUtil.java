/*
 * Reads and switches the system's automatic screen brightness setting.
 */
package com.cyvolio.common.androidutil;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

/** Screen brightness mode of the system settings. */
public class AndroidUtil {
	/**
	 * A missing setting counts as manual, so this then returns false.
	 */
	public static boolean isAutoBrightnesOpened(Context context) {
		return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
	}

	/**
	 * Writing Settings.System needs the WRITE_SETTINGS permission; this and startAutoBrightness
	 * write the two mode values.
	 */
	public static void stopAutoBrightness(Activity activity) {
		Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
	}

	public static void startAutoBrightness(Activity activity) {
		Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
	}
}
