package com.cyvolio.xunleitv.vodplayer.protocol;

import com.cyvolio.xunleitv.vodplayer.VideoPlayerCommon.VodVideoFormat;

import java.io.Serializable;
import java.util.List;

/**
 * One playable episode. It travels inside VideoPlayerParams as an Intent extra, so every field is
 * Serializable. Positions and durations are in milliseconds.
 */
public class EpisodeInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	public String mUrl;
	public String mTitle;
	public String mCurPlayUrl;
	public long mFileSize;
	public int mCurPlayPos;
	public int mDuration;
	public String mTag;
	public boolean mSliced;
	public int mVodType;
	public List<SlicedUrlInfo> mSlicedUrlList;
	public VodVideoFormat mVodVideoFormat = VodVideoFormat.flv;

	public static class SlicedUrlInfo implements Serializable
	{
		private static final long serialVersionUID = 1L;

		public String mSlicedUrl;
		public int mSlicedDuration;
	}
}
