/*
 * Resolves the app's storage root, preferring the primary SD card, then the secondary one, then
 * the app cache directory, and builds named subdirectories under it. Nothing is cached: each
 * getter re-resolves the root and calls FileUtil.ensureDir so the directory exists before its path
 * is returned.
 */
package com.cyvolio.common.config;

import com.cyvolio.common.commonutil.FileUtil;
import com.cyvolio.common.env.Env;
import com.cyvolio.xunleitv.util.Util;

import java.io.File;

public class PathConfig {
	private static final String ROOT_DIR = "XunleiTv";
	private static final String THUMBNAIL_CACHE_DIR = "AppThumbnail";
	private static final String HTTP_CACHE_DIR = "HttpCache";
	private static final String UPDATE_DIR = "Update";
	private static final String CRASH_LOG_DIR = "crashlog";
	private static final String LOG_DIR = "log";

	//主SD卡路径不可用或不存在时，改用副SD卡路径
	public static String getStoragePath() {
		String sdcardPath = DevConfig.getSDCardDir();
		// Only the primary path is checked for existence; the secondary path is returned as given
		// and may itself be null.
		if (sdcardPath == null) {
			sdcardPath = DevConfig.getSlaveSDCard();
		}else{
			File sdFile = new File(sdcardPath);
			if (!sdFile.exists()) {
				sdcardPath = DevConfig.getSlaveSDCard();
			}
		}

		return sdcardPath;
	}

	public static String getCacheRootDir() {
		String sdcardPath = getStoragePath();
		
		if (sdcardPath != null) {
			// No separator is inserted, so the storage path must end with one, e.g. "/mnt/sdcard/"
			// becomes "/mnt/sdcard/XunleiTv". The cache-dir fallback gets no XunleiTv segment.
			sdcardPath += ROOT_DIR;
		} else {
			//应用缓存目录
			sdcardPath = Env.getContext().getCacheDir().getPath();
		}
		return sdcardPath;
	}
	
	//缩略图缓存子路径
	public static String getThumbnailCacheDir() {
		String thumbanilCachePath = getCacheRootDir() + "/" +THUMBNAIL_CACHE_DIR;
		FileUtil.ensureDir(thumbanilCachePath);
		return thumbanilCachePath;
	}

	//http 一些缓存的子路径
	public static String getHttpCacheDir() {
		String httpCachePath = getCacheRootDir() +"/" + HTTP_CACHE_DIR;
		FileUtil.ensureDir(httpCachePath);
		return httpCachePath;
	}

	//更新版本的子路径，同时用chmod设置根目录和该目录的权限
	public static String getUpdateVersionDir() {
		String updateVersionDir = getCacheRootDir() +"/" + UPDATE_DIR;
		FileUtil.ensureDir(updateVersionDir);
		String fileRootPath = PathConfig.getCacheRootDir();
		FileUtil.ensureDir(fileRootPath);
		// Mode 755 lets other users read and enter both the root and the update directory; a file
		// inside is reachable by them only when every directory on the path allows this.
		String[] cmd = new String[] { "chmod", "755", fileRootPath };
		Util.exec(cmd);

		FileUtil.ensureDir(updateVersionDir);
		cmd = new String[] { "chmod", "755", updateVersionDir };
		Util.exec(cmd);
		return updateVersionDir;
	}

	public static String getCrashLogDir() {
		String crashPath = getCacheRootDir() +"/" + CRASH_LOG_DIR;
		FileUtil.ensureDir(crashPath);
		return crashPath;
	}

	public static String getLogDir() {
		String logCachePath = getCacheRootDir() +"/" + LOG_DIR;
		FileUtil.ensureDir(logCachePath);
		return logCachePath;
	}
}
