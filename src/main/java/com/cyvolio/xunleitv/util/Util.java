/*
 * Helpers for toasts, progress dialogs, resources, file-type icons, bitmap decoding, directory
 * clearing, shell commands, gzip and a reversible text cipher. encrypt and decrypt mirror each
 * other: encrypt XORs, then Base64-encodes; decrypt Base64-decodes, then XORs with the same key.
 */
package com.cyvolio.xunleitv.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.widget.Toast;

import com.cyvolio.common.androidutil.NetHelper;
import com.cyvolio.common.commonutil.FileTypeUtil;
import com.cyvolio.common.commonutil.MD5;
import com.cyvolio.common.env.Env;
import com.cyvolio.common.log.XLLog;
import com.cyvolio.xunleitv.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.zip.GZIPOutputStream;

/** Small static helpers of the app; those without a Context argument use Env's. */
public class Util {
	private static final String TAG = "Util";

	public static void showToast(Context context, String msg, int duration) {
		// Any duration other than LENGTH_LONG becomes LENGTH_SHORT, so Toast only ever receives
		// one of its two constants.
		Toast.makeText(context, msg, duration == Toast.LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	public static void showToast(Context context, String msg, boolean isLong) {
		showToast(context, msg, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
	}

	public static void showDialog(ProgressDialog dialog, String msg) {
		if (dialog != null) {
			dialog.setMessage(msg);
			// The dialog is shown only while hidden, so calling again on an open dialog just
			// replaces its message.
			if (!dialog.isShowing()) {
				dialog.show();
			}
		}
	}

	public static void dismissDialog(ProgressDialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	public static String getString(int resId) {
		return Env.getContext().getString(resId);
	}

	public static Drawable getDrawable(int resId) {
		return Env.getContext().getResources().getDrawable(resId);
	}

	public static boolean isNetworkAvailable() {
		return NetHelper.isNetworkAvailable(Env.getContext());
	}

	/** The icon of a file's type, by its name. */
	public static int getFileTypeIcon(String name) {
		if (name == null) {
			return R.drawable.file_type_unknown;
		}
		// The .torrent test runs before FileTypeUtil and is case-insensitive, so "a.TORRENT" gets
		// the BT icon whatever type FileTypeUtil would report.
		if (name.toLowerCase().endsWith(".torrent")) {
			return R.drawable.file_type_bt;
		}
		switch (FileTypeUtil.getFileType(name)) {
		case APK:
			return R.drawable.file_type_apk;
		case DOC:
			return R.drawable.file_type_doc;
		case MUSIC:
			return R.drawable.file_type_music;
		case PICTURE:
			return R.drawable.file_type_picture;
		case VIDEO:
			return R.drawable.file_type_video;
		default:
			return R.drawable.file_type_unknown;
		}
	}

	public static Bitmap creatBitmap(String path) {
		return BitmapFactory.decodeFile(path);
	}

	/** Decodes the file scaled down by a power of two until it fits width x height. */
	public static Bitmap creatBitmapWithSize(String path, int width, int height) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		// The sample doubles while the halved image still covers both sizes, so the result is
		// never smaller than requested. For example, 1920x1080 into 400x300 gives sample 2
		// (960x540 still covers it); the next step stops because 270 < 300.
		while (opts.outWidth / (sample * 2) >= width && opts.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}

	/** Deletes everything inside dir, keeping dir itself. */
	public static void clearDir(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					// Subdirectories are emptied first because File.delete removes a directory
					// only when it is empty.
					clearDir(f);
				}
				f.delete();
			}
		}
	}

	public static void exec(String[] cmd) {
		try {
			// waitFor blocks the calling thread until the command exits; any failure is only
			// logged.
			Runtime.getRuntime().exec(cmd).waitFor();
		} catch (Exception e) {
			XLLog.log(TAG, "exec failed: " + e.getMessage());
		}
	}

	public static byte[] gzipStringToByte(String s) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			GZIPOutputStream gzip = new GZIPOutputStream(out);
			gzip.write(s.getBytes("UTF-8"));
			// The gzip stream is closed before reading the buffer so that the gzip trailer is
			// written into it.
			gzip.close();
			return out.toByteArray();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String md5(String s) {
		return MD5.md5(s);
	}

	/**
	 * The remote-download body cipher: the UTF-8 text XORed with the key's bytes, then Base64, so
	 * the result stays text and survives the String round trip of the package code.
	 */
	public static byte[] encrypt(String content, String key) {
		try {
			return Base64.encode(xor(content.getBytes("UTF-8"), key), Base64.NO_WRAP);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static byte[] decrypt(String content, String key) {
		// Surrounding whitespace is trimmed before decoding; the XOR then restores the original
		// UTF-8 bytes, which the caller turns back into text.
		return xor(Base64.decode(content.trim(), Base64.NO_WRAP), key);
	}

	private static byte[] xor(byte[] data, String key) {
		byte[] k = key.getBytes();
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			// The key repeats over the data: byte i uses key byte i mod key length. With a 3-byte
			// key, data byte 4 uses key byte 1. Applying the same XOR twice gives back the input.
			out[i] = (byte) (data[i] ^ k[i % k.length]);
		}
		return out;
	}
}
