package com.cyvolio.mediaplayer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Joins the slices of one episode into a single playlist URL for the soft player:
 * "playlist://" followed by "duration,encodedUrl" entries separated by "|", in the order added.
 */
public class PlayListUrl {
	private final StringBuilder mEntries = new StringBuilder();

	public void addOneUrl(String url, int duration) {
		if (mEntries.length() > 0) {
			mEntries.append('|');
		}
		try {
			mEntries.append(duration).append(',').append(URLEncoder.encode(url, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			mEntries.append(duration).append(',').append(url);
		}
	}

	public String makeUrl() {
		return "playlist://" + mEntries.toString();
	}
}
