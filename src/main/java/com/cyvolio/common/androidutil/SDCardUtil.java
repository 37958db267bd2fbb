package com.cyvolio.common.androidutil;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/** Roots of the internal (primary) and external (slave) volumes, each ending in '/', and their sizes. */
public class SDCardUtil {
	public static String getPrimarySDCard() {
		File dir = Environment.getExternalStorageDirectory();
		return dir == null ? null : dir.getAbsolutePath() + "/";
	}

	/** The external volume named by SECONDARY_STORAGE, or null when there is none. */
	public static String getSlaveSDCard() {
		String paths = System.getenv("SECONDARY_STORAGE");
		if (paths == null || paths.length() == 0) {
			return null;
		}
		String path = paths.split(":")[0];
		return path.endsWith("/") ? path : path + "/";
	}

	public static long getTotalSizeOf(String path) {
		if (path == null || !new File(path).exists()) {
			return 0;
		}
		StatFs stat = new StatFs(path);
		return stat.getBlockCountLong() * stat.getBlockSizeLong();
	}

	public static long getAvailableSizeOf(String path) {
		if (path == null || !new File(path).exists()) {
			return 0;
		}
		StatFs stat = new StatFs(path);
		return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
	}
}
