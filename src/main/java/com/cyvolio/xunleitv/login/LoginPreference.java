/*
 * Saves and reads the last username and password in the private shared-preferences file named by
 * PRE_NAME. The getters return an empty string when a key is absent. Every write or removal uses
 * commit, which writes synchronously on the calling thread.
 */
package com.cyvolio.xunleitv.login;

import android.content.Context;
import android.content.SharedPreferences;

public class LoginPreference {
    private static final String PRE_NAME = "user_login_info";

    private static final String PRE_KEY_USERNAME = "username";
    private static final String PRE_KEY_PASSWORD = "password";

    public static String getUsername(Context context) {
        return context.getSharedPreferences(PRE_NAME, Context.MODE_PRIVATE)
                .getString(PRE_KEY_USERNAME, "");
    }

    public static void setUsername(Context context, String input) {
        SharedPreferences pre = context.getSharedPreferences(PRE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pre.edit();
        editor.putString(PRE_KEY_USERNAME, input);
        editor.commit();
    }

    public static void clearUsername(Context context) {
        SharedPreferences pre = context.getSharedPreferences(PRE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pre.edit();
        editor.remove(PRE_KEY_USERNAME);
        editor.commit();
    }

    public static String getPassword(Context context) {
        return context.getSharedPreferences(PRE_NAME, Context.MODE_PRIVATE)
                .getString(PRE_KEY_PASSWORD, "");
    }

    /**
     * Stores the string as given; LoginActivity calls this only after a successful login.
     */
    public static void setPassword(Context context, String input) {
        SharedPreferences pre = context.getSharedPreferences(PRE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pre.edit();
        editor.putString(PRE_KEY_PASSWORD, input);
        editor.commit();
    }

    /**
     * Removes the key, so getPassword afterwards returns an empty string.
     */
    public static void clearPassword(Context context) {
        SharedPreferences pre = context.getSharedPreferences(PRE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pre.edit();
        editor.remove(PRE_KEY_PASSWORD);
        editor.commit();
    }
}
