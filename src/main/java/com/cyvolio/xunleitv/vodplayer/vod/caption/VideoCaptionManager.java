/*
 * Builds the caption-list query from the video's file name, gcid, cid and user id, fetches it over
 * HTTP, and keeps the sname and surl of each entry for the listener. Picking a caption fetches its
 * surl, saves the bytes as an .srt file in the cache's caption folder, and reports the caption
 * with local_path set. close only passes the call on to the listener. Each report reads the
 * volatile listener once, so a listener set to null in the meantime just skips that report.
 */
package com.cyvolio.xunleitv.vodplayer.vod.caption;

import android.content.Context;
import android.os.Handler;

import com.cyvolio.common.log.XLLog;
import com.cyvolio.xunleitv.vod.model.VideoCaption;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Finds the captions of a cloud video on the caption server, downloads the one the user picks and
 * reports both through OnCaptionSelect. The caption list is reported on the main thread; a
 * download runs and reports on the caller's thread.
 */
public class VideoCaptionManager {
	private static final String TAG = "VideoCaptionManager";

	/** Caption list query: gcid, cid, userid and filename; answers {"ret":0,"list":[{"sname","surl"}]} */
	public static final String CAPTION_LIST_URL = "http://subtitle.example/subtitle/list";

	private static final int TIMEOUT = 15000;

	public interface OnCaptionSelect {
		void onLoadFinish(ArrayList<VideoCaption> list);

		void onSelect(VideoCaption caption);

		void close();
	}

	private final Context mContext;
	private final Handler mMainHandler;
	/**
	 * Set from any thread and read by the worker and main threads. Each report copies it into a
	 * local first, so a null set between the check and the call cannot throw.
	 */
	private volatile OnCaptionSelect mListener;

	public VideoCaptionManager(Context context) {
		mContext = context.getApplicationContext();
		mMainHandler = new Handler(context.getMainLooper());
	}

	public void setOnCaptionSelectListener(OnCaptionSelect listener) {
		mListener = listener;
	}

	/**
	 * Asks the caption server for the video's captions on a worker thread.
	 */
	public void loadVideoCaption(final String fileName, final String gcid, final String cid, final long userId) {
		new Thread(new Runnable() {
			public void run() {
				// The list is created before the try, so a network, HTTP or JSON failure still
				// reaches the listener as an empty list rather than no report at all.
				final ArrayList<VideoCaption> list = new ArrayList<VideoCaption>();
				try {
					String url = CAPTION_LIST_URL + "?gcid=" + encode(gcid) + "&cid=" + encode(cid) + "&userid=" + userId
							+ "&filename=" + encode(fileName);
					JSONObject json = new JSONObject(new String(get(url), "UTF-8"));
					// A missing or non-zero ret leaves the list empty. A missing list array is
					// covered by the null test in the loop condition.
					if (json.optInt("ret", -1) == 0) {
						JSONArray array = json.optJSONArray("list");
						for (int i = 0; array != null && i < array.length(); i++) {
							JSONObject item = array.getJSONObject(i);
							VideoCaption caption = new VideoCaption();
							caption.sname = item.optString("sname");
							caption.surl = item.optString("surl");
							list.add(caption);
						}
					}
				} catch (Exception e) {
					XLLog.log(TAG, "loadVideoCaption list failed : " + e);
				}
				mMainHandler.post(new Runnable() {
					public void run() {
						OnCaptionSelect listener = mListener;
						if (listener != null) {
							listener.onLoadFinish(list);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Downloads the caption file into the cache folder, sets local_path and reports onSelect.
	 */
	public void loadVideoCaption(VideoCaption caption) {
		try {
			File dir = new File(mContext.getCacheDir(), "caption");
			dir.mkdirs();
			// The file name is the hex form of the URL's hash code, so the same URL always
			// overwrites one file, and two URLs with equal hash codes would share one.
			File file = new File(dir, Integer.toHexString(caption.surl.hashCode()) + ".srt");
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(get(caption.surl));
			} finally {
				out.close();
			}
			caption.local_path = file.getPath();
		} catch (Exception e) {
			XLLog.log(TAG, "loadVideoCaption download failed : " + e);
			// On any failure onSelect is not called and local_path is left as it was.
			return;
		}
		OnCaptionSelect listener = mListener;
		if (listener != null) {
			listener.onSelect(caption);
		}
	}

	public void close() {
		OnCaptionSelect listener = mListener;
		if (listener != null) {
			listener.close();
		}
	}

	/**
	 * A null identifier becomes an empty parameter instead of the text "null" that string
	 * concatenation would give.
	 */
	private static String encode(String value) throws IOException {
		return value == null ? "" : URLEncoder.encode(value, "UTF-8");
	}

	/**
	 * Reads the whole body into memory in 4096-byte chunks. Any status but 200 throws, both
	 * timeouts are 15 seconds, and the connection is closed in finally whatever the outcome.
	 */
	private static byte[] get(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("http " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toByteArray();
		} finally {
			conn.disconnect();
		}
	}
}
