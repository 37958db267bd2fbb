/*
 * Every getter and setter reads or writes one SharedPreferences file directly, with no caching, so
 * values survive restarts and each call sees the last commit.
 */
package com.cyvolio.downloadprovider.businessutil;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's download settings, kept in SharedPreferences: the storage volume and relative
 * download dir, the speed limit and the accelerator switches, and the listener of those switches.
 */
public class SettingStateController
{
    private static final String PREF_NAME = "setting_state";
    private static final String KEY_DOWNLOAD_DIR_STORAGE = "download_dir_storage";
    private static final String KEY_PRIMARY_DOWNLOAD_PATH = "real_primary_download_path";
    private static final String KEY_SLAVE_DOWNLOAD_PATH = "real_slave_download_path";
    private static final String KEY_SPEED_VALUE = "speed_value";
    private static final String KEY_AUTO_HIGH_SPEED_CHANNEL = "auto_high_speed_channel";
    private static final String KEY_AUTO_LIXIAN_ACCELERATE = "auto_lixian_accelerate";

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static SettingStateController sInstance = new SettingStateController();

    private Context mContext;
    private IOnStateChanged mStateListener;

    public interface IOnStateChanged
    {
        void onStateHighSpeedChannelChanged(boolean state);

        void onStateLiXianAccelerateChanged(boolean state);

        void onStateAccelerateChanged(boolean state);
    }

    public static SettingStateController getInstance()
    {
        return sInstance;
    }

    public void setContext(Context context)
    {
        // Keeps the application context rather than the caller's, so this singleton does not hold
        // an activity alive.
        mContext = context.getApplicationContext();
    }

    private SharedPreferences prefs()
    {
        // mContext stays null until setContext, so any getter or setter called before it throws
        // NullPointerException.
        return mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void setStateListener(IOnStateChanged listener)
    {
        mStateListener = listener;
    }

    /** 1 internal, 2 external, -1 unset */
    public int getDownloadDirStorage()
    {
        // A default of -1 tells callers that no choice has been stored yet.
        return getDownloadDirStorage(-1);
    }

    public int getDownloadDirStorage(int def)
    {
        return prefs().getInt(KEY_DOWNLOAD_DIR_STORAGE, def);
    }

    public void setDownloadDirStorage(int storageType)
    {
        // commit writes synchronously on the calling thread, so a read right after sees the new
        // value.
        prefs().edit().putInt(KEY_DOWNLOAD_DIR_STORAGE, storageType).commit();
    }

    public String getRealPrimaryDownloadPath(String def)
    {
        // def is returned only when nothing was ever stored under this key; a stored empty string
        // comes back as is.
        return prefs().getString(KEY_PRIMARY_DOWNLOAD_PATH, def);
    }

    public void setRealPrimaryDownloadPath(String path)
    {
        prefs().edit().putString(KEY_PRIMARY_DOWNLOAD_PATH, path).commit();
    }

    public String getRealSlaveDownloadPath(String def)
    {
        return prefs().getString(KEY_SLAVE_DOWNLOAD_PATH, def);
    }

    public void setRealSlaveDownloadPath(String path)
    {
        prefs().edit().putString(KEY_SLAVE_DOWNLOAD_PATH, path).commit();
    }

    /** KB/s */
    public int getSpeedValue()
    {
        // Falls back to DownloadConfig.DEFAULT_SPEED when no limit has been stored.
        return prefs().getInt(KEY_SPEED_VALUE, DownloadConfig.DEFAULT_SPEED);
    }

    public boolean getAutoHighSpeedChannel()
    {
        // Both accelerator switches read as off until something is stored for them.
        return prefs().getBoolean(KEY_AUTO_HIGH_SPEED_CHANNEL, false);
    }

    public boolean getAutoLiXianAccelerate()
    {
        return prefs().getBoolean(KEY_AUTO_LIXIAN_ACCELERATE, false);
    }
}
