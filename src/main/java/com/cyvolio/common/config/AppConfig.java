/*
 * Lazily reads the app's version name, version code, channel and product identifiers from the
 * package manager and string resources, caching each in a static field after the first lookup.
 * Every call needs Env.getContext() to already return a usable context.
 */
package com.cyvolio.common.config;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.cyvolio.common.env.Env;
import com.cyvolio.xunleitv.R;

public class AppConfig {
    public static final String TAG = "AppConfig";

    private static String sVersion;
    private static int sVersionCode;
    private static String sChannelId;
    private static String sProductIdId;

    /**
     * 获取版本号，比如1.0.0.0
     */
    public static String getVersion() {
        if (sVersion == null) {
            try {
                PackageManager pm = Env.getContext().getPackageManager();
                String packageName = Env.getContext().getPackageName();
                PackageInfo pinfo = pm.getPackageInfo(packageName, PackageManager.GET_CONFIGURATIONS);
                sVersion = pinfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                sVersion = "1.0.0.0";
            }
        }

        return sVersion;
    }

    /**
     * 获取versioncode，程序中定义的
     */
    public static int getVersionCode() {
        // 0 doubles as the not-read marker, so a failed lookup or a real version code of 0
        // triggers a fresh package query on every call.
        if (sVersionCode == 0) {
            try {
                PackageManager pm = Env.getContext().getPackageManager();
                String packageName = Env.getContext().getPackageName();
                PackageInfo pinfo = pm.getPackageInfo(packageName, PackageManager.GET_CONFIGURATIONS);
                sVersionCode = pinfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                sVersionCode = 0;
            }
        }

        return sVersionCode;
    }

    public static String getChannelId() {
        if (sChannelId == null) {
            // Read from resources once and kept for the life of the process.
            sChannelId = Env.getContext().getString(R.string.channelId);
        }
        return sChannelId;
    }

    public static String getProductId() {
        if (sProductIdId == null) {
            sProductIdId = Env.getContext().getString(R.string.productId);
        }
        return sProductIdId;
    }

    public static String getPackageName() {
        return Env.getContext().getPackageName();
    }
}
