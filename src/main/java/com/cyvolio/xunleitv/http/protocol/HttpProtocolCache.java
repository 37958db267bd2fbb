/*
 * Caches HTTP response records per URL in two tiers: a map of soft references in memory and one
 * JSON file per URL on disk. Both tiers are keyed by the trimmed URL, and on disk by the uppercase
 * MD5 hex of that URL. Writes go to memory first and then to disk. Reads check memory, then fall
 * back to the file and put a file hit back into memory. Callers decide whether a record is still
 * fresh with isCacheInLifeTime, whose age limit depends on the current network type.
 */
package com.cyvolio.xunleitv.http.protocol;

import com.cyvolio.common.androidutil.NetHelper;
import com.cyvolio.common.config.PathConfig;
import com.cyvolio.common.env.Env;
import com.cyvolio.common.log.XLLog;
import com.cyvolio.xunleitv.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.SoftReference;
import java.security.MessageDigest;
import java.util.HashMap;

import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

public class HttpProtocolCache {

	final private static String TAG = "HttpProtocolCache";

	/**
	 * When false, isCacheInLifeTime reports every record as expired.
	 */
	final private static boolean USE_CACHE_IN_LIFT_TIME = true;
	final public static long CACHE_LIFT_TIME_MIN = 30 * 60 * 1000;
	final public static long CACHE_LIFT_TIME_2G3G4G = 60 * 60 * 1000;

	final public static long CACHE_LIFT_TIME_WIFI = CACHE_LIFT_TIME_MIN;

	final public static long CACHE_LIFT_TIME_NONE = 24 * 60 * 60 * 1000;

	final public static String HTTP_HEADER_FIELD = "Xl-Content-Hash";

	/**
	 * Soft references let the VM drop entries under memory pressure; the file copy then reloads
	 * them. Request threads share the map, so every method that touches it holds the class lock.
	 */
	private static HashMap<String, SoftReference<CacheInfo>> sHttpCache = new HashMap<String, SoftReference<CacheInfo>>();

	public static class CacheInfo {
		String url;
		String content;
		String contentHash;
		long generatedTime;
	}

	static private String getSaveDir() {
		return PathConfig.getHttpCacheDir();
	}

	private HttpProtocolCache() {
	}

	/**
	 * URLs are trimmed so that " a" and "a" share one entry; every lookup and removal trims in the
	 * same way.
	 */
	private static synchronized void putCacheInfoToCache(CacheInfo info) {
		String tmpUrl = info.url.trim();
		sHttpCache.put(tmpUrl, new SoftReference<HttpProtocolCache.CacheInfo>(info));
	}

	private static synchronized CacheInfo getCacheInfoFromCache(String url) {
		CacheInfo info = null;
		String tmpUrl = url.trim();
		SoftReference<CacheInfo> softInfo = sHttpCache.get(tmpUrl);
		if (softInfo != null) {
			// A cleared reference is removed from the map so that dead keys do not build up; the
			// caller then treats it as a miss.
			if (softInfo.get() != null) {
				info = softInfo.get();
			} else {
				sHttpCache.remove(tmpUrl);
			}
		}

		return info;
	}

	/**
	 * Builds the file path from the MD5 of the trimmed URL, so any URL gives a fixed 32-character
	 * name with no path characters in it; returns null if hashing fails.
	 */
	private static String getSavePath(String url) {
		String sign;
		try {
			MessageDigest md = MessageDigest.getInstance( "MD5" );
			sign = byte2hex( md.digest(url.trim().toString().getBytes("utf-8")) );

			String savePath = getSaveDir();
			if (!savePath.endsWith("/")) {
				savePath += "/";
			}
			savePath += sign;

			XLLog.log(TAG, "getSavePath md5, success! savePath = " + savePath);
			return savePath;
		} catch (Exception e) {
			XLLog.log(TAG, "getSavePath md5, error!");
			return null;
		}
	}

	private static String byte2hex( byte[] b)
	{
		StringBuffer hs = new StringBuffer();
		String stmp = "";
		for ( int n = 0; n < b.length; n++ )
		{
			// Masking with 0xFF turns negative bytes into 0..255 (for example -1 becomes "ff"),
			// and single digits get a leading zero (0x0A becomes "0a") so every byte gives exactly
			// two characters.
			stmp = Integer.toHexString(b[n] & 0xFF);
			if ( stmp.length() == 1 )
			{
				hs.append("0").append(stmp);
			}
			else
			{
				hs.append(stmp);
			}
		}
		return hs.toString().toUpperCase();
	}

	private static void saveCacheInfoToFile(CacheInfo info) {
		try {
			JSONObject jObj = new JSONObject();
			jObj.put("url", info.url);
			jObj.put("content", info.content);
			jObj.put("contentHash", info.contentHash);
			jObj.put("generatedTime", info.generatedTime);

			String savePath = getSavePath(info.url);
			String savePathTmp = savePath + ".tmp";
			File saveFile = new File(savePath);
			File saveFileTmp = new File(savePathTmp);
			if ( saveFile.exists() ) {
				saveFile.delete();
			}
			if ( saveFileTmp.exists() ) {
				saveFileTmp.delete();
			}
			// The full JSON is written under a .tmp name and renamed only after close, so the
			// final path never holds a half-written file. Any failure is swallowed, which leaves
			// only the memory copy.
			FileOutputStream fos = new FileOutputStream(saveFileTmp);
			fos.write(jObj.toString().getBytes("UTF-8"));
			fos.flush();
			fos.close();

			saveFile = new File(savePath);
			saveFileTmp = new File(savePathTmp);
			saveFileTmp.renameTo(saveFile);
		}
		catch (Exception e) {}
	}

	private static CacheInfo getCacheInfoFromFile(String url) {
		CacheInfo info;

		try {
			String savePath = getSavePath(url);
			File saveFile = new File(savePath);
			if ( !saveFile.exists() ) {
				return null;
			}

			FileInputStream fis = new FileInputStream(saveFile);
			// The whole file is read in one call; any missing key or bad JSON throws and turns
			// into a null result, which callers treat as a cache miss.
			int length = fis.available();
			byte[] buffer = new byte[length];
			fis.read(buffer);
			fis.close();
			String txt = EncodingUtils.getString(buffer, "UTF-8");
			info = new CacheInfo();
			JSONObject jObj = new JSONObject(txt);
			info.url = jObj.getString("url");
			info.content = jObj.getString("content");
			info.contentHash = jObj.getString("contentHash");
			info.generatedTime = jObj.getLong("generatedTime");
			return info;
		}
		catch (Exception e) {
			return null;
		}
	}

	/**
	 * Memory is updated before disk, so the record can be found at once even if the file write
	 * fails.
	 */
	public static void saveCacheInfo(CacheInfo info) {
		putCacheInfoToCache(info);
		saveCacheInfoToFile(info);
	}

	public static CacheInfo getCacheInfo(String url) {
		CacheInfo info = getCacheInfoFromCache(url);
		if (info == null) {
			info = getCacheInfoFromFile(url);
			if (info != null) {
				// A file hit is promoted into memory so that later lookups skip disk until the
				// soft reference is cleared.
				putCacheInfoToCache(info);
			} else {
				info = null;
			}
		}

		return info;
	}

	/**
	 * Holds the class lock for the whole removal, so a concurrent put of the same URL cannot land
	 * between clearing the map and deleting the file.
	 */
	public static synchronized void removeCacheInfo(String url) {
		String tmpUrl = url.trim();
		sHttpCache.remove(tmpUrl);

		String savePath = getSavePath(url);
		if (savePath == null) {
			return;
		}
		File saveFile = new File(savePath);
		if (saveFile.exists()) {
			saveFile.delete();
		}
	}

	public static boolean isCacheInLifeTime(CacheInfo info) {
		if (!USE_CACHE_IN_LIFT_TIME) {
			return false;
		}

		long currTime = System.currentTimeMillis();
		// A record stamped in the future fails this check and is reported expired. Any record up
		// to 30 minutes old is fresh whatever the network. Example: a 45-minute-old record is
		// fresh on mobile (limit 60 min) but expired on wifi (limit 30 min), and a network type
		// outside 0..4 leaves the limit at 0.
		if (info.generatedTime <= currTime) {
			if (currTime <= (info.generatedTime + HttpProtocolCache.CACHE_LIFT_TIME_MIN)) {
				return true;
			}

			long lifeTime = 0;
			// net type: 0 none, 1 wifi, 2..4 mobile
			int type = NetHelper.netType(Env.getContext());
			switch ( type ) {
			default:
				break;
			case 0:
				lifeTime = CACHE_LIFT_TIME_NONE;
				break;

			case 1:
				lifeTime = HttpProtocolCache.CACHE_LIFT_TIME_WIFI;
				break;

			case 2:
			case 3:
			case 4:
				lifeTime = HttpProtocolCache.CACHE_LIFT_TIME_2G3G4G;
				break;
			}

			if (currTime <= (info.generatedTime + lifeTime)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Only files are deleted; entries already in the in-memory map stay until removed or
	 * collected.
	 */
	public static void clearCacheFile() {
		File dir = new File(PathConfig.getHttpCacheDir());
		if (dir.isDirectory()) {
			Util.clearDir(dir);
		}
	}
}
