/*
 * Debug-only output wrappers: each method does nothing unless Config.ISDEBUG is true, then prints
 * to stdout or logcat.
 */
package com.cyvolio.mediaplayer;

import android.util.Log;

public class LogOutput {
	public static void out(String str){
		if(Config.ISDEBUG)
			System.out.println(str);
	}

	public static void log(String strTag, String strContent){
		if(Config.ISDEBUG)
			Log.v(strTag, strContent);
	}
	
	public static void err(String strTag, String strContent){
		if(Config.ISDEBUG)
			Log.e(strTag, strContent);
	}
}
