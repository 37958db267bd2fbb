package com.cyvolio.mediaplayer;

import android.view.SurfaceHolder;

/**
 * Keeps the surface holder that the soft player's native EGL renderer draws into.
 */
public class EGLUtil {
	private static SurfaceHolder sSurfaceHolder = null;

	public static void setSurfaceHolder(SurfaceHolder holder) {
		sSurfaceHolder = holder;
	}
}
