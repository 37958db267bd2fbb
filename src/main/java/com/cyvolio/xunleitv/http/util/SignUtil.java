/*
 * Signs a request URL by hashing its query string plus a key with MD5 and appending the uppercase
 * hex digest as a sign parameter. The key is itself the MD5 hex of a fixed phrase; it is computed
 * once and cached.
 */
package com.cyvolio.xunleitv.http.util;

import com.cyvolio.common.log.XLLog;

import java.security.MessageDigest;

public class SignUtil {
	
	private static final String TAG = "SignUtil";
	private static String mKey = null;
	
	private static String getKey() {
		// Computed on first use. If hashing throws, mKey stays null and the next call tries again.
		if (mKey == null) {
			try {
				String param = "YOUR_SIGN_KEY";
				MessageDigest md = MessageDigest.getInstance("MD5");
				mKey = byte2hex(md.digest(param.getBytes("utf-8")));
			} catch(Exception e) {
				XLLog.log(TAG, "get key, error!");
			}
		}
		
		return mKey;
	}
	
	public static String signUrl(String url) {
		int start = url.indexOf("?");
		if ( start == -1 || start == url.length() ) {
			XLLog.log(TAG, "signUrl, invalid url, can not find '?'!");
			return url;
		}
		
		// For a?x=1&y=2 the hashed text is x=1&y=2 followed by the key, and the result is
		// a?x=1&y=2&sign= plus 32 hex digits.
		String param = url.substring(start + 1);
		param = param + getKey();
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			String sign = byte2hex(md.digest(param.getBytes("utf-8")));
			url = url + "&sign=" + sign;
			XLLog.log(TAG, "signUrl, success!");
		} catch(Exception e) {
			XLLog.log(TAG, "signUrl, error!");
		}
		
		return url;
	}
	
	private static String byte2hex(byte[] b) {
		StringBuffer buf = new StringBuffer();
		String h1;
		for (int i = 0; i < b.length; i++) {
			// Masking maps a signed byte to 0..255: -1 becomes ff, and 10 becomes a, which is
			// padded to 0a. Each byte therefore gives two digits.
			h1 = Integer.toHexString(b[i] & 0xFF);
			if (h1.length() == 1) {
				buf.append('0').append(h1);
			} else {
				buf.append(h1);
			}
		}
		return buf.toString().toUpperCase();
	}
}
