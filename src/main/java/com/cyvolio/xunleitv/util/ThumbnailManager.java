/*
 * Loads thumbnails for URLs through a byte-bounded hard cache, a 40-entry soft-reference cache, a
 * disk file named by the MD5 of the trimmed URL, and finally a download. On a memory miss the
 * caller's listener is filed under the trimmed URL, and only the first waiter for that URL posts a
 * decode request to a low-priority worker thread. The worker decodes the file and caches it, or
 * hands off to the main thread to start a DownloadBitmapThread. Each outcome ends in
 * notifyListeners, which calls and then drops every waiter for the URL.
 */
package com.cyvolio.xunleitv.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.cyvolio.common.androidutil.LruCache;
import com.cyvolio.common.config.PathConfig;
import com.cyvolio.common.env.Env;
import com.cyvolio.common.log.XLLog;

import java.io.File;
import java.lang.ref.SoftReference;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ThumbnailManager {

	private static final String TAG = "ThumbnailManager";
	private static ThumbnailManager mInstance = null;
	/**
	 * MSG_DECODE_BMP is handled by the worker handler; the other two codes are handled by the
	 * main-thread handler.
	 */
	private static final int MSG_DECODE_BMP = 4096;
	private static final int MSG_DECODE_COMPLETE = MSG_DECODE_BMP + 4;
	private static final int MSG_GET_REMOTE_IMG = MSG_DECODE_BMP + 5;

	/**
	 * Maps a trimmed url to its waiting listeners; while a key is present a load is in flight, so
	 * later requests only join the list instead of posting another decode.
	 */
	private static HashMap<String, List<OnGetThumbnailListener>> sMapListener = new HashMap<String, List<OnGetThumbnailListener>>();

	private static String getSaveDir() {
		return PathConfig.getThumbnailCacheDir();
	}

	/**
	 * 引入二级缓存
	 */
	private LruCache<String, Bitmap> mHardBitmapCache;
	private int mMaxSize;
	/**
	 * mMaxSize is capped at M_MAX_SIZE in every case, but the M_MIN_SIZE floor applies only when
	 * available memory is the smaller limit.
	 */
	private final int M_MIN_SIZE = 1024 * 1024 * 2;
	private final int M_MAX_SIZE = 1024 * 1024 * 8;
	private long mMaxMemery;
	private static int SOFT_CACHE_CAPACITY = 40;
	/**
	 * release turns this off so that the bitmaps it evicts are not moved into the soft cache.
	 */
	private boolean mUseSoftCache = true;
	/**
	 * Access-ordered (third argument true), so removeEldestEntry drops the least recently read
	 * entry once more than 40 are held. It has no lock of its own; lookups and the hard cache's
	 * evictions synchronize on it.
	 */
	private final LinkedHashMap<String, SoftReference<Bitmap>> mSoftBitmapCache = new LinkedHashMap<String, SoftReference<Bitmap>>(
			SOFT_CACHE_CAPACITY, 0.75f, true) {

		private static final long serialVersionUID = 4256086969964818921L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, SoftReference<Bitmap>> eldest) {
			return size() > SOFT_CACHE_CAPACITY;
		}
	};

	private Handler mUIThreadHandler;
	private Handler mSubHandler;

	/**
	 * Created with the manager and quit by release; after release, the next getInstance builds a
	 * new manager with its own thread.
	 */
	private HandlerThread mHandlerThread = new HandlerThread("ThumbnailManager-Thread");

	/**
	 * Carries one request between threads: the target size (0 means full-size decode), the save
	 * path filled in on a file miss, and the decoded bitmap b, which is null on failure.
	 */
	class MsgData {
		public String url;
		public String savePath;
		public Bitmap b;
		public int mWidth;
		public int mHeight;
		public OnGetThumbnailListener listener;
	}

	public void onLowMemory() {
		XLLog.log("ThumbnailManager", "onLowMemory");
		if (mHardBitmapCache != null) {
			synchronized (mHardBitmapCache) {
				mHardBitmapCache.evictAll(); // 清除内存中所有的图片
			}
		}
		System.gc(); // 调用系统方法回收内存
	}

	private ThumbnailManager() {
		init();
	}

	private void init() {

		Runtime rt = Runtime.getRuntime();
		rt.freeMemory();
		mMaxMemery = rt.maxMemory();
		
		ActivityManager am = (ActivityManager) Env.getContext().getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		
		// Example: a 64 MiB heap limit with 30 MiB available gives 30/3 = 10 MiB, capped to 8 MiB;
		// 3 MiB available gives 1 MiB, raised to 2 MiB; a 32 MiB limit with more available memory
		// gives 32/6 ≈ 5.3 MiB.
		if (mMaxMemery > mi.availMem) {
			// 设置最大缓存为可用内存的1/3
			mMaxSize = (int) (mi.availMem / 3);
			mMaxSize = mMaxSize >= M_MIN_SIZE ? mMaxSize : M_MIN_SIZE;
		} else {
			// 最大内存为1/6的最大内存
			mMaxSize = (int) (mMaxMemery / 6);
		}
		mMaxSize = mMaxSize > M_MAX_SIZE ? M_MAX_SIZE : mMaxSize;

		mHardBitmapCache = new LruCache<String, Bitmap>(mMaxSize) {
			/**
			 * Measure item size in bytes rather than units which is more
			 * practical for a bitmap cache
			 */
			@Override
			public int sizeOf(String url, Bitmap bitmap) {
				// Counting bytes makes mMaxSize a byte budget; a 200x150 ARGB_8888 bitmap has 800
				// row bytes and counts as 120000.
				int size = bitmap.getRowBytes() * bitmap.getHeight();
				return size;// 一行所需要的字节数 * 高度

			}

			@Override
			protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
				// The evicted flag is not checked, so any value this callback receives is kept as
				// a soft reference while mUseSoftCache is on.
				if (Build.VERSION.SDK_INT >= 9 && mUseSoftCache) {
					XLLog.log("ThumbnailManager", "hard cache is full , push to soft cache");
					synchronized (mSoftBitmapCache) {
						mSoftBitmapCache.put(key, new SoftReference<Bitmap>(oldValue));
					}
				}
			}
		};

		mHandlerThread.setPriority(Thread.MIN_PRIORITY);
		// The thread must be started before getLooper is called below.
		mHandlerThread.start();

		// Listener callbacks and download starts run on the main thread through this handler.
		mUIThreadHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				MsgData data = (MsgData) msg.obj;
				if (msg.what == MSG_DECODE_COMPLETE) {
					if (data.b == null) {
						// Decode failures report transID -1 and successes report 0; download
						// results pass the DownloadBitmapThread id instead.
						notifyListeners(data.url, data.b, -1, false); // 通知失败
					} else {
						notifyListeners(data.url, data.b, 0, true); // 通知成功
					}

				} else if (msg.what == MSG_GET_REMOTE_IMG) {
					getRemoteImg(data.url, data.savePath, data.listener, data.mWidth, data.mHeight);
				}
			}
		};

		mSubHandler = new Handler(mHandlerThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_DECODE_BMP: {
					MsgData data = (MsgData) msg.obj;
					String savePath = getSavePath(data.url); // 需要仔细分析什么情况下返回为空，这里先产生崩溃
					if (savePath == null) {
						XLLog.log("ThumbnailManager", "getThumbnail, failed to getSavePath!");
					}

					File file = new File(savePath);
					if (file.exists()) {
						Bitmap bmp;
						// A sized decode is used only when both dimensions are nonzero.
						if (data.mWidth != 0 && data.mHeight != 0) {
							bmp = Util.creatBitmapWithSize(savePath, data.mWidth, data.mHeight);
						} else {
							bmp = Util.creatBitmap(savePath);
						}
						
						if (bmp == null) {
							// A file that will not decode is deleted so the next request downloads
							// it again; the waiters are still told, with a null bitmap.
							file.delete();
						} else {
							putImageToCache(data.url, bmp);
						}
						data.b = bmp;
						mUIThreadHandler.obtainMessage(MSG_DECODE_COMPLETE, data).sendToTarget();
					} else {
						// The path is passed along so the download writes to the same file that
						// later decodes read.
						data.savePath = savePath;
						mUIThreadHandler.obtainMessage(MSG_GET_REMOTE_IMG, data).sendToTarget();
					}
				}
					break;

				default:
					break;
				}
			}
		};
	}

	public static ThumbnailManager getInstance() {

		if (mInstance == null) { // 不能直接使用new ThumbnailManager();
			synchronized (ThumbnailManager.class) {
				if (mInstance == null) // 使用双重检测，提升性能
					mInstance = new ThumbnailManager();
			}

		}
		return mInstance;
	}

	private void putImageToCache(String url, Bitmap bmp) {
		if (bmp != null) {
			// Keys are trimmed here, in the listener map and in getSavePath, so "a" and " a "
			// share one entry and one file.
			String tmpUrl = url.trim();
			synchronized (mHardBitmapCache) {
				mHardBitmapCache.put(tmpUrl, bmp);
			}
		}
	}

	/**
	 * Returns the hard-cache bitmap if it is present and not recycled, dropping recycled entries.
	 * Otherwise it returns the soft reference's bitmap if it is not recycled, or null.
	 */
	private Bitmap getImageFromCache(String url) {
		String tmpUrl = url.trim();
		Bitmap bmp = null;
		synchronized (mHardBitmapCache) {
			// 首先从硬件缓存中获取
			bmp = mHardBitmapCache.get(tmpUrl);
			if (bmp != null) {
				if (bmp.isRecycled() == false) {
					return bmp;
				} else {
					mHardBitmapCache.remove(tmpUrl);
				}
			}
		}

		synchronized (mSoftBitmapCache) {
			// 从软缓存中获取
			SoftReference<Bitmap> bitmapReference = mSoftBitmapCache.get(tmpUrl);
			if (bitmapReference != null) {
				bmp = bitmapReference.get();
				if (bmp != null) {
					if (bmp.isRecycled() == false) {
					} else {
						// 如果软引用的内图片清理了，就将该key删除
						mSoftBitmapCache.remove(tmpUrl);
						bmp = null;
					}
				}
			}
		}
		return bmp;
	}

	/**
	 * Returns true when the url had no waiter list yet, so the caller should start the load. A
	 * null listener also returns true but registers nothing, so each such call posts its own
	 * decode.
	 */
	private static boolean registerListener(String url, OnGetThumbnailListener listener) {
		boolean isFirst = true;
		if (listener != null) {
			String tmpUrl = url.trim();
			List<OnGetThumbnailListener> listlistener = sMapListener.get(tmpUrl);
			if (listlistener != null) {
				if (listlistener.contains(listener) == false) {
					listlistener.add(listener);
				}
				isFirst = false;
			} else {
				List<OnGetThumbnailListener> listlistener1 = new ArrayList<OnGetThumbnailListener>();
				listlistener1.add(listener);
				sMapListener.put(tmpUrl, listlistener1);
				isFirst = true;
			}
		}
		return isFirst;
	}

	/**
	 * Removes only the listener; the url key stays, even when its list is empty, so later requests
	 * still join instead of starting a load.
	 */
	private static void unregisterListener(String url, OnGetThumbnailListener listener) {
		String tmpUrl = url.trim();
		if (sMapListener.containsKey(tmpUrl) == true) {
			List<OnGetThumbnailListener> listlistener = sMapListener.get(tmpUrl);
			if (listlistener != null) {
				listlistener.remove(listener);
			}
		}
	}

	private static void unregisterAllListener(String url) {
		String tmpUrl = url.trim();
		sMapListener.remove(tmpUrl);
	}

	public static Bitmap getThumbnail(String url, OnGetThumbnailListener listener) {

		return getThumbnail(url, listener, 0, 0);
	}

	public static Bitmap getThumbnail(String url, boolean useLocal, OnGetThumbnailListener listener) {
		return getThumbnail(url, listener, 0, 0);
	}

	/**
	 * A null url returns null and no listener is ever called.
	 */
	public static Bitmap getThumbnail(String url, OnGetThumbnailListener listener, int width, int height) {
		if (url == null) {
			return null;
		}
		if (mInstance == null) {
			getInstance();
		}
		return mInstance.getThumbnailWithSize(url, listener, width, height);
	}

	/**
	 * A cache hit is returned directly and the listener is not called; a miss returns null and the
	 * listener hears the result later.
	 */
	private Bitmap getThumbnailWithSize(String url, OnGetThumbnailListener listener, int width, int height) {
		boolean isFirst = false;
		// 首先到缓存中查找
		Bitmap cacheBmp = getImageFromCache(url);
		if (cacheBmp == null) {
			isFirst = registerListener(url, listener);
			if (isFirst == true) {
				MsgData data = new MsgData();
				data.listener = listener;
				data.url = url;
				data.mWidth = width;
				data.mHeight = height;
				mSubHandler.obtainMessage(MSG_DECODE_BMP, data).sendToTarget();
			}
		}

		return cacheBmp;

	}

	public Bitmap getThumbnailInUIThread(String url, OnGetThumbnailListener listener) {

		return getThumbnailInUIWithSize(url, listener, 0, 0);
	}

	/**
	 * In ui thread
	 * 
	 * @param url
	 * @param listener
	 */
	public static Bitmap getThumbnailInUI(String url, OnGetThumbnailListener listener) {

		return getThumbnailInUIWithSize(url, listener, 0, 0);
	}

	public static Bitmap getThumbnailInUIWithSize(String url, OnGetThumbnailListener listener, int width, int height) {
		if (url == null) {
			return null;
		}
		if (mInstance == null) {
			getInstance();
		}
		return mInstance.getThumbnailInUIThreadWithSize(url, listener, width, height);
	}

	/**
	 * Unlike getThumbnailWithSize, this decodes an existing file synchronously on the calling
	 * thread; only a missing or undecodable file goes to the worker.
	 */
	private Bitmap getThumbnailInUIThreadWithSize(String url, OnGetThumbnailListener listener, int width, int height) {
		boolean isFirst = false;
		Bitmap cacheBmp = getImageFromCache(url);
		if (cacheBmp == null) {

			String savePath = getSavePath(url); // 需要仔细分析什么情况下返回为空，这里先产生崩溃
			if (savePath == null) {
				XLLog.log("ThumbnailManager", "getThumbnail, failed to getSavePath!");
			}

			File file = new File(savePath);
			if (file.exists()) {
				Bitmap bmp;
				if (width != 0 && height != 0) {
					bmp = Util.creatBitmapWithSize(savePath, width, height);
				} else {
					bmp = Util.creatBitmap(savePath);
				}
				if (bmp != null) {
					putImageToCache(url, bmp); // 解码完成，将Bmp放入cache中
					return bmp;
				} else {
					file.delete();
				}

			}
			// At this point the file is missing or was deleted after a failed decode, so the
			// worker request ends in a download.
			isFirst = registerListener(url, listener);
			if (isFirst == true) {
				MsgData data = new MsgData();
				data.listener = listener;
				data.url = url;
				data.mHeight = height;
				data.mWidth = width;
				mSubHandler.obtainMessage(MSG_DECODE_BMP, data).sendToTarget();
			}

		}

		return cacheBmp;
	}

	/**
	 * On a successful download, the bitmap is cached before waiters are told.
	 */
	private void getRemoteImg(String url, String savePath, OnGetThumbnailListener listener, int width, int height) {
		DownloadBitmapThread.OnGetHttpFileBmpListener hl = new DownloadBitmapThread.OnGetHttpFileBmpListener() {

			@Override
			public void onGetHttpFileBmp(int transID, boolean isSuccess, String url, String savePath, Bitmap bmp) {
				String tmpUrl = url.trim();
				if (isSuccess == true && bmp != null) {
					putImageToCache(url, bmp); // 解码完成，将Bmp放入cache中
				}

				// Waiters are notified on failure too, with whatever bitmap the download returned.
				notifyListeners(tmpUrl, bmp, transID, isSuccess);
			}
		};

		DownloadBitmapThread t = new DownloadBitmapThread(url, savePath, hl, width, height);
		int transID = t.execute();
		// If the download cannot start, the waiters are dropped without a callback, so a later
		// request for the url tries again.
		if (transID < 0) {
			XLLog.log("ThumbnailManager", "getThumbnail, failed to execute DownloadBitmapThread!");
			unregisterAllListener(url);
		}
	}

	/**
	 * Calls each waiter once, then removes the whole list, so a later request for the same url
	 * starts a new load. The url is trimmed like the stored key.
	 */
	private void notifyListeners(String url, Bitmap bmp, int transID, boolean isSuccess) {
		url = url.trim();
		if (sMapListener.containsKey(url) == true) {
			List<OnGetThumbnailListener> listlistener = sMapListener.get(url);
			if (listlistener != null) {
				for (int i = 0; i < listlistener.size(); ++i) {
					OnGetThumbnailListener l = listlistener.get(i);
					if (l != null) {
						l.onGetThumbnail(transID, isSuccess, url, bmp);
					}
				}
			}
		}
		unregisterAllListener(url);
		return;
	}

	/**
	 * Builds the directory with one trailing slash plus 32 uppercase hex digits of the MD5 of the
	 * trimmed url's UTF-8 bytes; any exception returns null.
	 */
	public static String getSavePath(String url) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			String sign = byte2hex(digest.digest(url.trim().toString().getBytes("utf-8")));
			String savePath = getSaveDir();
			if (savePath.endsWith("/") == false) {
				savePath = savePath + "/";
			}
			savePath += sign;
			return savePath;
		} catch (Exception e) {
			XLLog.log("ThumbnailManager", "getSavePath md5, error!");
		}
		return null;
	}

	private static String byte2hex(byte[] b) {
		StringBuffer hs = new StringBuffer();
		String stmp = "";
		for (int n = 0; n < b.length; n++) {
			// Masking with 0xFF turns a negative byte into 0-255, so -1 becomes "ff"; 0x0A becomes
			// "a" and is padded to "0a", then uppercased to "0A".
			stmp = (java.lang.Integer.toHexString(b[n] & 0xFF));
			if (stmp.length() == 1)
				hs.append("0").append(stmp);
			else
				hs.append(stmp);
		}
		return hs.toString().toUpperCase();
	}

	public interface OnGetThumbnailListener {

		public void onGetThumbnail(int transID, boolean isSuccess, String url, Bitmap bmp);

	}

	/**
	 * 解码时Cache不够用， 在布局中缩略图布局的多时，如我的下载界面，或者在解码其它图片内存不够用时主动进行缓存回收
	 * 
	 * @param trim
	 *            多少需要释放的内存大小
	 */
	public void trimCache(int trim) {
		// This clamp reads maxSize outside the lock; the free-space check below runs inside it.
		if (trim > mHardBitmapCache.maxSize()) {
			trim = mHardBitmapCache.maxSize(); // 当trim大于整个size时，直接清空队列
		}
		synchronized (mHardBitmapCache) {
			int release = mHardBitmapCache.maxSize() - mHardBitmapCache.size();
			// Example: with an 8 MiB max, 7 MiB used and trim 3 MiB, release is 1 MiB, so the
			// cache is cut to 5 MiB, leaving 3 MiB free; if trim is at most the free space,
			// nothing is removed.
			if (trim > release) { // 当超出释放大小时，进行释放
				int trimToSize = mHardBitmapCache.maxSize() - trim;
				XLLog.log("ThumbnailManager", "解码时缓存不够用了，进行回收！need Size："+(trim/1024L/1024.0)
						+" release:"+(release/1024L/1024.0)+"  doTrimToSize:"+(trimToSize/1024L/1024.0));
				mHardBitmapCache.trimToSize(trimToSize); // 回收所需要的内存
				System.gc();
				XLLog.log("ThumbnailManager", "回收后!release Size:"+((mHardBitmapCache.maxSize()-mHardBitmapCache.size())/1024L/1024.0));
			}
		}

	}

	/**
	 * Drops pending messages and their waiters, quits the worker thread and empties both caches.
	 * Clearing mInstance makes the next getInstance build a new manager with a new thread, and a
	 * later request for a dropped url starts a new load.
	 */
	public void release() {
		if (mUIThreadHandler != null) {
			mUIThreadHandler.removeMessages(MSG_DECODE_COMPLETE);
		}
		if (mSubHandler != null) {
			mSubHandler.removeMessages(MSG_DECODE_BMP);
		}
		if (mHandlerThread != null) {
			mHandlerThread.quit();
		}
		sMapListener.clear();
		// Bitmaps evicted below stay out of the soft cache, which is emptied here.
		mUseSoftCache = false;
		if (mSoftBitmapCache != null) {
			mSoftBitmapCache.clear();
		}

		if (mHardBitmapCache != null) {
			mHardBitmapCache.evictAll(); // 清除内存中所有的图片
		}

		mInstance = null;
	}

	/**
	 * Empties the hard cache only; the soft cache and files on disk are left as they are.
	 */
	public void clear() {
		mHardBitmapCache.trimToSize(0);
	}

	/**
	 * Only the disk files are deleted; bitmaps already in memory are still returned, while later
	 * misses must download again.
	 */
	public static void clearCacheFile() {
		File dir = new File(PathConfig.getThumbnailCacheDir());

		if (dir.isDirectory()) {
			Util.clearDir(dir);
		}
	}
}
