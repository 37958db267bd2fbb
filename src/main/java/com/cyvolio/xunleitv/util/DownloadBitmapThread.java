/*
 * Downloads an image over HTTP into a file and decodes it into a Bitmap. execute hands the object
 * to a shared pool of five threads, so run executes on a pool worker. run writes to a ".tmp" file
 * and renames it to the final path, then decodes the file, scaled when a width and height were
 * given. Each run ends by sending one message to mReportHandler, which calls the listener with the
 * id, success flag, URL, path and bitmap. cancel clears the listener so that report is dropped.
 */
package com.cyvolio.xunleitv.util;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.cyvolio.common.log.XLLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadBitmapThread extends Thread {
	
	private static final String TAG = "DownloadImageThread";
	//临时文件后缀名
	private static final String TEMP_SUBFIX = ".tmp";
	//线程池中的最大线程数
	private static final int THREAD_CNT = 5;
	
	
	/**
	 * Shared counter; ids come out as 1, 2, 3 in construction order.
	 */
	private static int sTransID = 0;	
	private static Object sDeleteLocker = new Object();
	private static Object sRenameLocker = new Object();
	private static ExecutorService sExecutorService
		= Executors.newFixedThreadPool(THREAD_CNT);
	
	
	/**
	 * Id returned by execute and passed back in the report.
	 */
	private int mTransID = 0;
	private String mUrl;
	private String mSavePath;
	private String mSavePathTmp;
	private boolean mIsSuccess = false;
	private OnGetHttpFileBmpListener mBmpListener;
	private long mTotalSize = 0;
	private long mLoadedSize = 0;
	private Bitmap mBmp;
	/**
	 * Zero width or height means the file is decoded at its own size.
	 */
	private int mWith;
	private int mHeight;
	
	public static int getTransID(){
		sTransID++;
		return sTransID;
	}
	
	// 构造函数
	public DownloadBitmapThread(String url, String savePath,
			OnGetHttpFileBmpListener bmpListener) {
		mTransID = getTransID();
		mUrl = url;
		mSavePath = savePath;
		mBmpListener = bmpListener;
		mSavePathTmp = savePath + TEMP_SUBFIX;
	}
	
	public DownloadBitmapThread(String url, String savePath,
			OnGetHttpFileBmpListener bmpListener, int width, int height) {
		mTransID = getTransID();
		mUrl = url;
		mSavePath = savePath;
		mBmpListener = bmpListener;
		mSavePathTmp = savePath + TEMP_SUBFIX;
		mWith = width;
		mHeight = height;
	}

	// 执行下载任务
	public int execute() {
		// Returns -1 for a blank URL, -2 if this thread is alive, otherwise the transfer id after
		// queuing.
		if (mUrl.trim().equals("")) {
			return -1;
		} else if (isAlive()) {
			return -2;
		} else {
			sExecutorService.submit(this);
			return mTransID;
		}
	}
	
	public void cancel() {
		// Without a listener, mReportHandler sends no report.
		mBmpListener = null;
		if (!isInterrupted()) {
			interrupt();
		}
	}
	
	public long getTotalSize() {
		return mTotalSize;
	}

	public long getLoadedSize() {
		return mLoadedSize;
	}
	
	// 下载后结果的监听类
	public interface OnGetHttpFileBmpListener {
		public void onGetHttpFileBmp(int transID, boolean result,
				String url, String filePath, Bitmap bmp);
	}
	
	/**
	 * Created with the constructing thread's Looper, so the object must be built on a thread that
	 * has one. The listener is called on that thread.
	 */
	Handler mReportHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (null != mBmpListener) {
				mBmpListener.onGetHttpFileBmp(mTransID, mIsSuccess, mUrl, mSavePath, mBmp);
			}
		}
	};

	@Override
	public void run() {
		mIsSuccess = false;
		mTotalSize = 0;
		mLoadedSize = 0;
		
		// 若文件所在目录不存在，则创建目录
		File fileDir = new File(mSavePath.substring(0,
				mSavePath.lastIndexOf('/')));
		if (!fileDir.exists()) {
			boolean bCreate = fileDir.mkdirs();
			// Another download may have created it in the meantime.
			if (!bCreate && !fileDir.isDirectory()) {
				// Reports failure: mIsSuccess was cleared above.
				Message msg = mReportHandler.obtainMessage();
				msg.sendToTarget();
				return;
			}
		}

		// Removes old final and temp files under a shared lock, so a stale file is never taken as
		// this download's result.
		synchronized (sDeleteLocker) {
			File saveFile = new File(mSavePath);
			File saveFileTmp = new File(mSavePathTmp);

			// 删除原文件
			if (saveFile.exists()) {
				saveFile.delete();
			}
			if (saveFileTmp.exists()) {
				saveFileTmp.delete();
			}
		}

		byte[] buf = new byte[1024];
		try {
			URL url = new URL(mUrl.trim());
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setInstanceFollowRedirects(true); //重定向
			conn.setConnectTimeout(15000); //连接超时15秒
			conn.setReadTimeout(15000);	//读取超时15秒
			conn.connect();
			// -1 when the server gives no length.
			mTotalSize = conn.getContentLength();
			BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
			// Data goes to the temp file first, so mSavePath only ever holds a complete download.
			FileOutputStream fos = new FileOutputStream(mSavePathTmp);
			
			// Both streams are closed also when the read or write throws.
			try {
				while (true){
					int size = 0;
					size = bis.read(buf);
					if(size == -1){
						break;
					}
					fos.write(buf, 0, size);
					mLoadedSize += size;
				}
			} finally {
				if (null != fos) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (null != bis) {
					try {
						bis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			boolean renameOK = false;
			synchronized (sRenameLocker) {
				File saveFile = new File(mSavePath);
				File saveFileTmp = new File(mSavePathTmp);
				// The rename is the step that publishes the finished file.
				renameOK = saveFileTmp.renameTo(saveFile);
			}

			if (renameOK) {
				mIsSuccess = true;
				XLLog.log(TAG, "Success in get " + mUrl);
			} else {
				mIsSuccess = false;
				XLLog.log(TAG, "faile in get " + mUrl + ", as failed to rename tmp file");
			}

			if (mIsSuccess) {
				if (mWith != 0 && mHeight != 0) {
					mBmp = Util.creatBitmapWithSize(mSavePath, mWith, mHeight);
				} else {
					mBmp = Util.creatBitmap(mSavePath);
				}
				// A file that cannot be decoded still counts as failure.
				mIsSuccess = mBmp != null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			mIsSuccess = false;
			XLLog.log(TAG, "Exception in get " + mUrl);
		}

		Message msg = mReportHandler.obtainMessage();
		msg.sendToTarget();
	}
}
