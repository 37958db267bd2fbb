/*
 * Sends one GET or POST per execute call on a background thread, then delivers the response code
 * and body once to a listener. GETs created with the cache flag first look up a stored reply for
 * the URL. A fresh entry is returned without any network call, while a stale one sends its hash so
 * a 304 reply can reuse the stored body. POST bodies are URL-encoded and gzipped unless gzip is
 * turned off. The worker thread writes the result fields, and reportState passes them on either
 * directly on that thread or through a handler on the main looper.
 */
package com.cyvolio.xunleitv.http.protocol;

import android.os.Handler;
import android.os.Message;

import com.cyvolio.common.env.Env;
import com.cyvolio.common.log.XLLog;
import com.cyvolio.xunleitv.util.Util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;

//http协议类
public class HttpProtocol {

	private final static String TAG = "HttpProtocol";

	/**
	 * Controls Accept-Encoding on GET, gzip bodies on POST and unzipping of gzip replies.
	 */
	private static boolean ENABLE_GZIP = true;

	// 回调接口定义
	public static interface OnResponseListener {

		/**
		 * 返回请求结果：请求ID、响应返回码、响应返回内容
		 */
		public void OnResponse(int reqId, int respCode, String respContent);
	};

	private static int sRequestID;

	/**
	 * IDs start at 1 and rise across all instances, so they never clash with the -1 and -2 codes
	 * from execute.
	 */
	public static int getNewRequestID() {
		return ++sRequestID;
	}

	public HttpProtocol(String reqUrl, OnResponseListener respListener) {
		mRequestID = getNewRequestID();
		mRequestURL = reqUrl;
		mRequestMethod = REQUEST_METHOD_GET;
		mResponseListener = respListener;
		mUseCache = false;
	}

	/**
	 * With the cache flag set, run reads and updates the cache entry stored under this URL.
	 */
	public HttpProtocol(String reqUrl, OnResponseListener respListener, boolean useLocalCache) {
		mRequestID = getNewRequestID();
		mRequestURL = reqUrl;
		mRequestMethod = REQUEST_METHOD_GET;
		mResponseListener = respListener;
		mUseCache = useLocalCache;
	}

	/**
	 * POST instances never set mUseCache, so they bypass the cache, and their bodies are gzipped
	 * by default.
	 */
	public HttpProtocol(String reqUrl, String reqContent, OnResponseListener respListener) {
		mRequestID = getNewRequestID();
		mRequestURL = reqUrl;
		mRequestMethod = REQUEST_METHOD_POST;
		mRequestContent = reqContent;
		mResponseListener = respListener;
		this.mPostUseGzip = true;
	}

	public void setPostUseGzip(boolean useGzip) {
		mPostUseGzip = useGzip;
	}
	
	private String mCookies = "";
	//设置cookie，只对POST请求有效
	public void setPostCookies(String cookie){
		mCookies = cookie;
	}

	/**
	 * Returns -1 when the URL is empty or a POST has empty content, -2 while an earlier thread is
	 * still running, and otherwise the request ID. Settings such as gzip, cookies and the delivery
	 * thread must be made before this call.
	 */
	public int execute() {
		if (!mRequestURL.equals("") && !(mRequestMethod == REQUEST_METHOD_POST && mRequestContent.equals(""))) {
			if (mRequestThread != null && mRequestThread.isAlive()) {
				return -2;// 已经在请求状态
			} else {
				mRequestThread = new RequestThread();
				mRequestThread.start();
				return mRequestID;
			}
		}
		return -1;
	}

	// 获取请求的耗时
	public long getResponseTime() {

		// Stays 0 for cache hits and failed connections, because the times are never both set; a
		// request at 1200 ms answered at 1450 ms gives 250.
		if (mResponseTime > mRequestTime) {
			return mResponseTime - mRequestTime;
		}

		return 0;
	}
	
	private class RequestThread extends Thread {
		
		/**
		 * readLine drops line breaks, so a body of "a\nb" becomes "ab". The reader uses the
		 * platform default charset.
		 */
		private String convertStreamToString(InputStream is) throws IOException {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();
			String line = null;
			try {
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw e; // a body cut short is a failed request, not a shorter reply
			}
			return sb.toString();
		}

		@Override
		public void run() {
			try {
				// 检测缓存有效性
				HttpProtocolCache.CacheInfo cacheInfo = null;
				if (mUseCache) {
					cacheInfo = HttpProtocolCache.getCacheInfo(mRequestURL);
					if (cacheInfo != null) {
						boolean cacheOk = HttpProtocolCache.isCacheInLifeTime(cacheInfo);
						// A fresh entry ends the request here with code 200 and no network timing.
						if (cacheOk) {
							mResponseCode = 200;
							mResponseContent = cacheInfo.content;
							XLLog.log(TAG, "ResponseCode == 200, query success!");
							reportState(REQUEST_STATE_SUCCESS);
							return;
						}
					}
				}

				mRequestTime = Env.getAppRunTime();
				URL url = new URL(mRequestURL);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				// Both timeouts are 10 s, but the POST branch raises the read timeout to 30 s.
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(10000);
				conn.setDoInput(true);
				conn.setUseCaches(false);
				if (mRequestMethod == REQUEST_METHOD_GET) {
					conn.setRequestMethod(REQUEST_METHOD_GET);

					// 设置Accept-Encoding
					if (ENABLE_GZIP) {
						conn.setRequestProperty("Accept-Encoding", "gzip");
					}

					// 设置Xl-Content-Hash
					if (mUseCache && cacheInfo != null && cacheInfo.contentHash != null
							&& !cacheInfo.contentHash.equals("")) {
						conn.setRequestProperty("Xl-Content-Hash", cacheInfo.contentHash);
					}
				} else { // POST
					conn.setDoOutput(true); // 设置使用POST
					conn.setReadTimeout(30000);// 读取超时限定为30秒

					if (ENABLE_GZIP && mPostUseGzip) {
						// The field itself is overwritten with the encoded text, so it no longer
						// holds the caller's original content.
						mRequestContent = URLEncoder.encode(mRequestContent, "UTF-8");
						byte[] buf = Util.gzipStringToByte(mRequestContent);

						conn.setRequestMethod(REQUEST_METHOD_POST);
						conn.setRequestProperty("Charset", "UTF-8");
						conn.setRequestProperty("User-Agent", "Mozilla/4.0");
						conn.setRequestProperty("Keep-alive", "true");
						conn.setRequestProperty("Accept-Encoding", "gzip");
						conn.setRequestProperty("Content-Type", "application/octet-stream");
						conn.setRequestProperty("Content-Encoding", "gzip");
						// The length is that of the gzipped bytes, not of the text.
						conn.setRequestProperty("Content-Length", buf.length + "");

						DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
						dos.write(buf, 0, buf.length);

						dos.flush(); // 进行提交
						dos.close(); // 关闭流
					} else {
						// getBytes uses the platform default charset.
						byte[] contentBytes = mRequestContent.getBytes();

						conn.setRequestMethod(REQUEST_METHOD_POST);
						conn.setRequestProperty("Charset", "UTF-8");
						conn.setRequestProperty("User-Agent", "Mozilla/4.0");
						conn.setRequestProperty("Keep-alive", "true");
						conn.setRequestProperty("Content-Length", contentBytes.length + "");
						
						//cookie设置
						XLLog.log(TAG, "Cookie .. " + ("".equals(mCookies) ? "none" : "set"));
						if(!"".equals(mCookies)) {
							XLLog.log(TAG, "to set Cookie .. ");
							conn.setRequestProperty("Cookie", mCookies);
						}

						DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
						dos.write(contentBytes, 0, contentBytes.length);

						dos.flush(); // 进行提交
						dos.close(); // 关闭流
					}
				}
				mResponseCode = conn.getResponseCode();
				mResponseTime = Env.getAppRunTime();
				XLLog.log(TAG, String.format("requestTime(from app start) = %d ms, useTime = %d ms, url = %s", mRequestTime,
						mResponseTime - mRequestTime, mRequestURL));

				if (mResponseCode == 200) {
					InputStream is = conn.getInputStream();

					if (ENABLE_GZIP) {
						String endcoding = conn.getHeaderField("Content-Encoding");
						// The stream is unzipped only when the server reports gzip encoding, so
						// plain replies are read as they are.
						if (endcoding != null && endcoding.toLowerCase().indexOf("gzip") > -1) {
							is = new GZIPInputStream(is);
						}
					}

					mResponseContent = convertStreamToString(is);
					is.close();

					if (mUseCache) {
						// 更新响应结果缓存
						String respHash = conn.getHeaderField("Xl-Content-Hash");
						// A reply with no hash deletes the entry, so later requests don't send an
						// old hash.
						if (respHash == null || respHash.equals("")) {
							HttpProtocolCache.removeCacheInfo(mRequestURL);
						} else {
							HttpProtocolCache.CacheInfo info = new HttpProtocolCache.CacheInfo();
							info.url = mRequestURL;
							info.content = mResponseContent;
							info.contentHash = respHash;
							info.generatedTime = System.currentTimeMillis();
							HttpProtocolCache.saveCacheInfo(info);
						}
					}

					XLLog.log(TAG, "ResponseCode == 200, query success!");
					reportState(REQUEST_STATE_SUCCESS);
				} else if (mResponseCode == 304) {
					XLLog.log(TAG, "ResponseCode == 304, query success with cache!");
					// A 304 is turned into 200 with the cached body and the entry's time is
					// renewed; without a cached body it becomes failure -1.
					if (cacheInfo != null && cacheInfo.content != null && !cacheInfo.content.equals("")) {
						mResponseCode = 200;
						mResponseContent = cacheInfo.content;

						cacheInfo.generatedTime = System.currentTimeMillis();
						HttpProtocolCache.saveCacheInfo(cacheInfo);

						reportState(REQUEST_STATE_SUCCESS);
					} else {
						mResponseCode = -1;
						reportState(REQUEST_STATE_FAILED);
					}
				} else {
					XLLog.log(TAG, String.format("ResponseCode == %d, query failed!", mResponseCode));
					reportState(REQUEST_STATE_FAILED);
				}

				// In worker-thread mode the listener has already run by now, since reportState
				// calls it directly.
				mReadTime = Env.getAppRunTime();
				XLLog.log(TAG, String.format("ReadTime = %d ms, url = %s", mReadTime - mRequestTime, mRequestURL));
				conn.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception, such as a timeout or a bad URL, reports failure with code -1.
				mResponseCode = -1;
				reportState(REQUEST_STATE_FAILED);
			}
		}
	}

	private final static String REQUEST_METHOD_GET = "GET";
	private final static String REQUEST_METHOD_POST = "POST";

	private final static int REQUEST_STATE_SUCCESS = 0;
	private final static int REQUEST_STATE_FAILED = 1;

	private RequestThread mRequestThread;
	private int mRequestID = 0; /* 请求ID(唯一) */
	private String mRequestURL = ""; /* 请求URL */
	private String mRequestMethod = ""; /* 请求方法(GET,POST) */
	private String mRequestContent = ""; /* 请求内容(仅POST才有) */

	private int mResponseCode = 0; /* 响应返回码 */
	private String mResponseContent = ""; /* 响应返回内容 */

	private OnResponseListener mResponseListener = null; /* 响应回调接口 */

	private long mRequestTime = 0; /* 请求发出时间 */
	private long mResponseTime = 0; /* 收到响应时间 */
	private long mReadTime = 0; /* 数据读取时间 */

	private boolean mUseCache = false;

	private boolean mHasResponse = false;

	private boolean mPostUseGzip = false;

	/**
	 * mHasResponse lets only the first report through, so a later call does nothing. In
	 * main-thread mode the state goes out as msg.what, but the handler ignores it and reads the
	 * result fields.
	 */
	private void reportState(final int requestState) {
		// 防止重复调用
		if (mHasResponse)
			return;
		mHasResponse = true;

		if (!mResponseInWorkThread) {
			if (mReportHandler != null) {
				Message msg = mReportHandler.obtainMessage();
				msg.what = requestState;
				msg.sendToTarget();
			}
		} else {
			if (mResponseListener != null) {
				mResponseListener.OnResponse(mRequestID, mResponseCode, mResponseContent);
			}
		}
	}

	/**
	 * Created when the instance is constructed, so Env must already have a context. The handler
	 * runs the listener on the main thread using the fields the worker wrote.
	 */
	Handler mReportHandler = new Handler(Env.getContext().getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (mResponseListener != null) {
				mResponseListener.OnResponse(mRequestID, mResponseCode, mResponseContent);
			}
		}

	};

	public void removeHttpCache() {
		HttpProtocolCache.removeCacheInfo(mRequestURL);
	}

	// 默认在主线程里返回；设为true则在工作线程返回，避免阻塞主线程
	private boolean mResponseInWorkThread = false;
	
	
	/**
	 * run reads this when it reports, so set it before execute to pick the delivery thread.
	 */
	public void setResponseInWorkThread(boolean value) { mResponseInWorkThread = value; }	
}
