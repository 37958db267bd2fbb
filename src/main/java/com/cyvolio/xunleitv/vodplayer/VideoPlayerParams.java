/*
 * Serializable bundle handed to the player activity: an ordered episode list with a cursor, the
 * source record (cloud entry, offline task or pushed URL) and a source-type code. Every object it
 * holds must itself be serializable for the intent extra to carry it. The cursor is moved only by
 * getNextEpisode or by direct writes to the public field.
 */
package com.cyvolio.xunleitv.vodplayer;

import com.cyvolio.downloadprovider.service.CloudTaskInfo;
import com.cyvolio.xunleitv.vod.protocol.VodInfo;
import com.cyvolio.xunleitv.vodplayer.protocol.EpisodeInfo;
import com.cyvolio.xunleitv.vodplayer.urlpush.UrlPushInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class VideoPlayerParams implements Serializable
{
	private static final long serialVersionUID = 2023779537672018453L;

	private final List<EpisodeInfo> mEpisodeInfoList = new ArrayList<EpisodeInfo>();

	/**
	 * Public, so a direct write outside the list makes getCurrentEpisode return null.
	 */
	public int mCurEP = 0;

	public VodInfo mVodInfo;
	
	public CloudTaskInfo mOffLineInfo;
	
	public UrlPushInfo mPushUrlInfo;

	public int mVodSourceType;

	public void addEpisode(EpisodeInfo ep)
	{
		mEpisodeInfoList.add(ep);
	}

	public int getEpisodeCount()
	{
		return mEpisodeInfoList.size();
	}

	public EpisodeInfo getCurrentEpisode()
	{
		EpisodeInfo result = null;
		if (mCurEP >= 0 && mCurEP < mEpisodeInfoList.size())
		{
			result = mEpisodeInfoList.get(mCurEP);
		}

		return result;
	}

	public EpisodeInfo getNextEpisode()
	{
		EpisodeInfo result = null;
		// Advances first, then steps back if past the end, so at the last episode the cursor stays
		// put and null is returned.
		++mCurEP;
		if (mCurEP >= 0 && mCurEP < mEpisodeInfoList.size())
		{
			result = mEpisodeInfoList.get(mCurEP);
		}
		else
		{
			--mCurEP;
		}
		return result;
	}
}
