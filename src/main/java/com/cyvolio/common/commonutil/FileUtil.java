package com.cyvolio.common.commonutil;

import java.io.File;

public class FileUtil {
	public static boolean ensureDir(String path) {
		File dir = new File(path);
		return dir.isDirectory() || dir.mkdirs();
	}

	/** The part after the last '.', or null when there is none. */
	public static String getFileSuffix(String name) {
		if (name == null) {
			return null;
		}
		int dot = name.lastIndexOf('.');
		return dot < 0 || dot == name.length() - 1 ? null : name.substring(dot + 1);
	}
}
