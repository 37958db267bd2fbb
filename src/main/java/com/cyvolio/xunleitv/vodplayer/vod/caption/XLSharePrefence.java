/*
 * Wraps one SharedPreferences file per instance with int reads and writes. getInstance lazily
 * builds a single shared instance on the player file, while the public constructor opens any named
 * file through Env's context.
 */
package com.cyvolio.xunleitv.vodplayer.vod.caption;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyvolio.common.env.Env;

/**
 * Integer settings kept in SharedPreferences. getInstance gives the player settings
 * (setting_autosubtitle, setting_screen, setting_resolution); other names get their own file.
 */
public class XLSharePrefence {
	private static final String PRE_NAME = "xl_player_setting";

	/**
	 * Created once, under the class lock in getInstance, and kept for the life of the process.
	 */
	private static XLSharePrefence mInstance = null;

	private final SharedPreferences mPreferences;

	public static synchronized XLSharePrefence getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new XLSharePrefence(context.getApplicationContext(), PRE_NAME);
		}
		return mInstance;
	}

	public XLSharePrefence(String prefsName) {
		this(Env.getContext(), prefsName);
	}

	private XLSharePrefence(Context context, String prefsName) {
		mPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}

	public int getInt(String key, int defValue) {
		return mPreferences.getInt(key, defValue);
	}

	public void putInt(String key, int value) {
		// commit writes synchronously, so the calling thread waits until the file is saved.
		mPreferences.edit().putInt(key, value).commit();
	}

	public boolean containKey(String key) {
		return mPreferences.contains(key);
	}
}
