/*
 * Reads the whole HTTP response into memory first, because decoding takes two passes over the same
 * bytes. The first pass reads only the bounds; the second decodes with the chosen inSampleSize.
 */
package com.cyvolio.xunleitv.vod.imagemanager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cyvolio.common.log.XLLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an image and decodes it scaled down by a power of two until it fits width x height.
 */
public class BitmapDecoder {

	private static final String TAG = "BitmapDecoder";

	/** Null when the download or the decoding fails. */
	public static Bitmap getInSizeBitmapByUrl(String url, int width, int height) {
		byte[] data;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setInstanceFollowRedirects(true);
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			// A status other than 200 is logged and gives null.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				XLLog.log(TAG, "getInSizeBitmapByUrl " + url + " http " + conn.getResponseCode());
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			in.close();
			data = out.toByteArray();
		} catch (IOException e) {
			XLLog.log(TAG, "getInSizeBitmapByUrl " + url + " " + e);
			return null;
		} finally {
			// This runs on every path, including the early null returns, so the connection is
			// always released.
			if (conn != null) {
				conn.disconnect();
			}
		}

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		int sample = 1;
		// Same fitting rule as in Util: 800x600 into 200x150 gives sample 2, then 4 (200x150 still
		// fits). It stops at 8 because 100 < 200, so the result is decoded at 200x150.
		while (opts.outWidth / (sample * 2) >= width && opts.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
	}
}
