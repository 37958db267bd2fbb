/*
 * Works out where downloads and cache files go on the device's primary and slave storage volumes.
 * It relies on a stored storage type (1 for primary, 2 for slave) and a stored relative directory
 * for each volume, both held by SettingStateController. getStoragePath picks the volume root from
 * the stored type and from which volumes report a non-zero total size, and most path getters
 * append fixed relative folders to that root. getRealDownloadPath joins the saved relative
 * directory to that root. When nothing is saved it falls back to getDefaultDownloadPath, which
 * also stores a type and directory name if a volume is present.
 */
package com.cyvolio.downloadprovider.businessutil;

import android.content.Context;

import com.cyvolio.common.androidutil.SDCardUtil;

import java.io.File;

public class DownloadConfig
{
    public static final int MIN_NUM = 1;
    public static final int MAX_NUM = 5;
    public static final int DEFAULT_NUM = 3;
    public static final int MIN_SPEED = 10;
    public static final int MAX_SPEED = 1024;
    public static final int DEFAULT_SPEED = 512;
    /**
     * Sentinel default passed to the settings getters; getting it back means no directory was
     * saved for that volume.
     */
    public static final String NONEXIST_REAL_DOWNLOAD_PATH = "##noexist##";
    public static final String DOWNLOAD_DIR_NAME = "ThunderDownload";
    private static final String OLD_DOWNLOAD_DIR_NAME = "TDDOWNLOAD";
    private static final String DOWNLOAD_PATH = "ThunderDownload/";
    private static final String PC_FILES_PATH = "PCFiles/";
    private static final String ICON_CACHE_PATH = "ApkIconCache/";
    private static final String ICON_SHAKE_PATH = "shake/";
    private static final String ICON_PUSH_PATH = "push/";
    private static final String WEBSITE_CACHE = "website/";
    private static final String TORRENT_TMP_NAME = ".Torrent";
    private static final String SYSTEM_PATH = "Thunder/";

    /**
     * Picks the volume with more free space when both report a non-zero total size, and saves its
     * type with DOWNLOAD_DIR_NAME so later calls find a saved path. Example: 8 GB free on the
     * slave and 4 GB on the primary gives the slave, type 2; equal free space also gives the
     * slave, since the test is >=.
     */
    private static String getDefaultDownloadPath(Context pContext)
    {
        String primaryStoragePath = SDCardUtil.getPrimarySDCard();//内置

        String slaveStoragePath = SDCardUtil.getSlaveSDCard();//外置

        boolean slaveExist = slaveStoragePath != null && slaveStoragePath.length() > 0
                && SDCardUtil.getTotalSizeOf(slaveStoragePath) > 0;

        boolean primaryExist = primaryStoragePath != null && primaryStoragePath.length() > 0
                && SDCardUtil.getTotalSizeOf(primaryStoragePath) > 0;

        String storage = "";
        int storageType = 2;
        boolean shouldSetDownloadPath = true;

        if (slaveExist && primaryExist)//内置和外置都存在
        {
            long slaveFreeSize = SDCardUtil.getAvailableSizeOf(slaveStoragePath);
            long primaryFreeSize = SDCardUtil.getAvailableSizeOf(primaryStoragePath);
            if (slaveFreeSize >= primaryFreeSize)//外置的可用空间跟大
            {
                storage = slaveStoragePath;
                storageType = 2;
            }
            else//内置的可用空间跟大
            {
                storage = primaryStoragePath;
                storageType = 1;
            }

        }
        else if (slaveExist)
        {
            storage = slaveStoragePath;
            storageType = 2;
        }
        else if (primaryExist)
        {
            storage = primaryStoragePath;
            storageType = 1;
        }
        else
        {
            // With neither volume present nothing is saved, so the next getRealDownloadPath call
            // takes this default branch again.
            shouldSetDownloadPath = false;
        }
        if (!storage.endsWith("/"))
        {
            storage += "/";
        }
        
        storage += DOWNLOAD_PATH;
        if (shouldSetDownloadPath)
        {
            setRealDownloadPath(pContext, storageType, DOWNLOAD_DIR_NAME);
        }
        return storage;
    }

    public static String getRealDownloadPath(Context pContext)
    {
        // The saved type decides both which relative directory is read and which prefix is added
        // below.
        int storageType = SettingStateController.getInstance().getDownloadDirStorage(-1);
        String path = getSavedRealDownloadPath(pContext, storageType, false);
        if (path.equals(NONEXIST_REAL_DOWNLOAD_PATH))
        {
            path = getDefaultDownloadPath(pContext);
        }
        else
        {
            // For a stored type other than 1 or 2 the relative path is returned without a volume
            // prefix. The prefix is the volume getStoragePath picks: the chosen one, or the other
            // when only that one is there, as for the default path.
            if (storageType == 1)
            {
                path = getStoragePath(pContext) + path;//内置
            }
            else if (storageType == 2)
            {
                path = getStoragePath(pContext) + path;//外置
            }
        }
        // Callers can append a file name directly because the result always ends with a slash.
        if (!path.endsWith("/"))
        {
            path += "/";
        }
        return path;
    }

    /**
     * 根据用户传入的storgeType获得用户设置的下载路径，这是未加sd卡已经存在的判断的接口，直接传入内置或者外置获取相应的下载路径
     * @param pContext
     * @param storageType 用户希望返回1内置还是2外置下载路径，1内置,2外置
     * @param needInitDefaultDownloadPathIfUnExist 用于下载路径不存在是否要返回默认路径
     * @return 返回用户保存的路径
     */
    public static String getSavedRealDownloadPath(Context pContext, int storageType,
            boolean needInitDefaultDownloadPathIfUnExist)
    {
        // A type other than 1 or 2 falls back to the stored type; if that is also neither value,
        // the sentinel is kept.
        if (storageType != 1 && storageType != 2)
        {
            storageType = SettingStateController.getInstance().getDownloadDirStorage(-1);
        }
        String real_download_path = NONEXIST_REAL_DOWNLOAD_PATH;
        if (1 == storageType)//内置
        {
            real_download_path = SettingStateController.getInstance().getRealPrimaryDownloadPath(
                    NONEXIST_REAL_DOWNLOAD_PATH);
        }
        else if (2 == storageType)//外置
        {
            real_download_path = SettingStateController.getInstance().getRealSlaveDownloadPath(
                    NONEXIST_REAL_DOWNLOAD_PATH);
        }
        // With the flag set, a missing entry yields the bare DOWNLOAD_DIR_NAME, which has no
        // volume prefix and no trailing slash.
        if (NONEXIST_REAL_DOWNLOAD_PATH.equals(real_download_path))
        {
            if (needInitDefaultDownloadPathIfUnExist)
                real_download_path = DOWNLOAD_DIR_NAME;
            else
                real_download_path = NONEXIST_REAL_DOWNLOAD_PATH;
        }
        return real_download_path;
    }

    /**
     * 保存用户指定的下载路径
     * @param pContext
     * @param storageType 表明这次保存的路径是内置还是外置，1内置,2外置
     * @param downloadPath 指定的下载路径，不含sd卡路径
     * @return 返回传入的下载路径
     */
    public static String setRealDownloadPath(Context pContext, int storageType, String downloadPath)
    {
        // The type is stored even when it is neither 1 nor 2, but a directory is saved only for
        // those two values.
        SettingStateController.getInstance().setDownloadDirStorage(storageType);
        if (1 == storageType)
        {
            SettingStateController.getInstance().setRealPrimaryDownloadPath(downloadPath);
        }
        else if (2 == storageType)
        {
            SettingStateController.getInstance().setRealSlaveDownloadPath(downloadPath);
        }
        return downloadPath;
    }
    public static boolean checkRealStorageSDPathExistImpl(Context pContext)
    {
        boolean exist = false;
        int storageType = SettingStateController.getInstance().getDownloadDirStorage();

        String primaryStoragePath = SDCardUtil.getPrimarySDCard();//内置

        String slaveStoragePath = SDCardUtil.getSlaveSDCard();//外置

        // Type 1 checks the primary volume, and every other stored value checks the slave volume.
        // A volume counts as present only with a non-empty path and a total size above zero.
        if (storageType == 1) {
            if (primaryStoragePath != null && primaryStoragePath.length() > 0
                    && SDCardUtil.getTotalSizeOf(primaryStoragePath) > 0) {
                exist = true;
            }
        } else {
            if (slaveStoragePath != null && slaveStoragePath.length() > 0
                    && SDCardUtil.getTotalSizeOf(slaveStoragePath) > 0) {
                exist = true;
            }
        }

        return exist;
    }
    /**
     * 检查的是实际路径所在的存储sd卡是否都存在，而不是返回的路径，所以你获取路径时，还应该检查一下。
     * @param pContext
     * @return
     */
    public static boolean checkRealDownloadPathExist(Context pContext)
    {
        boolean exist = false;
        // Called for its side effect: when no path is saved it runs getDefaultDownloadPath, which
        // may store a storage type before the check below reads it.
        getRealDownloadPath(pContext);
        exist = checkRealStorageSDPathExistImpl(pContext);
        return exist;//真实下载路径所在的sd卡真实存在
    }

    public static boolean isStoragePathExist(Context pContext)
    {
        String storage = getStoragePath(pContext);
        boolean exists = false;
        try
        {
            // Any exception while building or probing the File counts as not existing.
            File file = new File(storage);//如果storage不是合法的路径，构造不出File对象
            exists = file.exists();
        }
        catch (Exception e)
        {
            exists = false;
        }
        return exists;
    }

    public static String getStoragePath(Context pContext)
    {
        String storage = "";

        String primaryStorage = SDCardUtil.getPrimarySDCard(); //内置

        String slaveStorage = SDCardUtil.getSlaveSDCard(); //外置

        // Starts from the volume of the stored type (2 means slave, anything else primary). For
        // types 1 and 2 it then switches to the other volume when only that one is present.
        // Example: type 2 with only the primary present returns the primary path.
        int storageType = SettingStateController.getInstance().getDownloadDirStorage(); //用户指定的内置或者外置

        boolean slaveExist = false;
        boolean primaryExist = false;
        if (slaveStorage != null && slaveStorage.length() > 0
                && SDCardUtil.getTotalSizeOf(slaveStorage) > 0)
        {
            slaveExist = true;
        }
        if (primaryStorage != null && primaryStorage.length() > 0
                && SDCardUtil.getTotalSizeOf(primaryStorage) > 0)
        {
            primaryExist = true;
        }
        //首先给默认值
        if (storageType == 2)
        {
            storage = slaveStorage;
        }
        else
        {
            storage = primaryStorage;
        }

        if (slaveExist && primaryExist)//这两个都存在，以用户指定的为准
        {
        }
        else if (slaveExist)//只有外置存在
        {
            if (storageType == 1)//如果用户指定的是内置的，那么也直接返回外置的
            {
                storage = slaveStorage;
            }

        }
        else if (primaryExist)//只有内置存在
        {
            if (storageType == 2)
            {
                storage = primaryStorage;
            }

        }

        // A null volume path becomes an empty string so callers can concatenate the result.
        if (storage == null)
        {
            storage = "";
        }

        return storage;
    }

    public static long getStorageAvailableSize(Context pContext)//获取可用空间大小
    {
        String storage = getStoragePath(pContext);
        // Both size getters measure the volume getStoragePath chooses, so they follow the stored
        // type.
        return SDCardUtil.getAvailableSizeOf(storage);
    }

    public static long getStorageTotalSize(Context pContext)//获取总共大小
    {
        String storage = getStoragePath(pContext);

        return SDCardUtil.getTotalSizeOf(storage);
    }

    /**
     * Unlike getRealDownloadPath, this ignores the saved relative directory and uses DOWNLOAD_PATH
     * under the current volume.
     */
    public static String getDownloadPath(Context pContext)
    {
        //下载路径全局写死
        return getStoragePath(pContext) + DOWNLOAD_PATH;

    }
    public static String getWebsiteCachePath(Context pContext)
    {
       return getStoragePath(pContext) + DOWNLOAD_PATH + WEBSITE_CACHE;
    }

    public static String getTorrentTmpDir(Context pContext)
    {
        String torrent_dir = DownloadConfig.getDownloadPath(pContext);
            // The temporary torrent folder name is appended right after the download path's
            // trailing slash, giving ThunderDownload/.Torrent with no slash at the end.
            torrent_dir += TORRENT_TMP_NAME;
        return torrent_dir;
    }

    public static String getDownloadDirName()
    {
        return DOWNLOAD_DIR_NAME;
    }

    public static String getOldDownloadDirName()
    {
        return OLD_DOWNLOAD_DIR_NAME;
    }

    public static String getSystemPath(Context pContext)
    {
        // Built from the package name under /data/data rather than from getStoragePath, so it does
        // not depend on either storage volume.
        String path = "/data/data/" + pContext.getPackageName() + "/" + SYSTEM_PATH;

        return path;
    }

    public static String getPCFilesPath(Context pContext)
    {
        // The cache and PC-file folders sit inside DOWNLOAD_PATH on the chosen volume, and each
        // ends with a slash.
        return getStoragePath(pContext) + DOWNLOAD_PATH + PC_FILES_PATH;
    }

    public static String getIconCachePath(Context pContext)
    {
        return getStoragePath(pContext) + DOWNLOAD_PATH + ICON_CACHE_PATH;
    }
    
    public static String getShkeIconCachePath(Context pContext)
    {
        return getStoragePath(pContext) + DOWNLOAD_PATH + ICON_SHAKE_PATH;
    }

    public static String getPushMsgCachePath(Context pContext)
    {
        return getStoragePath(pContext) + DOWNLOAD_PATH + ICON_PUSH_PATH;
    }

    /**
     * Relative form of the download folder, without any volume root.
     */
    public static String getRelativeDownloadPath()
    {
        return DOWNLOAD_PATH;
    }
}
