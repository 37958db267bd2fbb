package com.cyvolio.common.commonutil;

import java.util.Locale;

public class ConvertUtil {
	private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB" };

	/** A byte count as a readable size, e.g. 1536 gives "1.50KB". */
	public static String byteConvert(long bytes) {
		double value = bytes;
		int unit = 0;
		while (value >= 1024 && unit < UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		return unit == 0 ? bytes + UNITS[0] : String.format(Locale.US, "%.2f%s", value, UNITS[unit]);
	}
}
