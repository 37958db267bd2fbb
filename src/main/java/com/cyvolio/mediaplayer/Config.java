/*
 * Global switches; ISDEBUG gates every LogOutput method and defaults to off.
 */
package com.cyvolio.mediaplayer;

public class Config {
	public static boolean ISDEBUG = false;

	public static boolean allSupport = true;
	public static String cpuarch = null;
}
