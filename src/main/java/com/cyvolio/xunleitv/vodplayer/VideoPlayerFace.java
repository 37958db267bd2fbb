/*
 * Single entry point that turns a cloud entry, an offline task, a local file path or a pushed URL
 * into a VideoPlayerParams holding one episode, then starts VideoPlayerActivity with it as an
 * intent extra. It also stores and reads play positions through PlayRecordHelper and checks local
 * file extensions against a fixed list. It fills a missing gcid, cid and size from VodPlayManager
 * and joins sliced segments into one playlist URL. The public static torrent index and name are
 * shared state overwritten by each cloud or offline start.
 */
package com.cyvolio.xunleitv.vodplayer;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.cyvolio.common.log.XLLog;
import com.cyvolio.downloadprovider.service.CloudTaskInfo;
import com.cyvolio.mediaplayer.PlayListUrl;
import com.cyvolio.xunleitv.vod.protocol.VodInfo;
import com.cyvolio.xunleitv.vod.protocol.VodPlayManager;
import com.cyvolio.xunleitv.vodplayer.db.PlayRecordHelper;
import com.cyvolio.xunleitv.vodplayer.protocol.EpisodeInfo;
import com.cyvolio.xunleitv.vodplayer.urlpush.UrlPushInfo;

public class VideoPlayerFace
{
	public static final String mVodServer = "127.0.0.1";

	public static final int HANDLE_MSG_SLICED_VOD_TIMEOUT = 801;

	public static boolean isVodServerInited = false;

	private static final String TAG = VideoPlayerFace.class.getSimpleName();

	private static VideoPlayerFace mInstance = null;

	public static int mVodServerPort = 0;

	static String[] localvod_category = new String[] { "flv", "mp4", "3gp", "rmvb", "mkv", "avi", "mov", "wmv", "asf", "f4v", "m4v" };

	/**
	 * Offline starts reset these to -100 and null; cloud starts copy the entry's sub-file index
	 * and name.
	 */
	public static int mTempBtIndex = -100;
	public static String mTempBtFileName = null;

	private VodPlayManager mVodPlayManager = VodPlayManager.getInstance();

	private VideoPlayerFace()
	{
	}

	/**
	 * Lazily creates the single instance, rechecking under the class lock so two threads cannot
	 * both create one.
	 */
	public static VideoPlayerFace getInstance()
	{
		if (mInstance == null)
		{
			synchronized (VideoPlayerFace.class)
			{
				if (mInstance == null)
				{
					mInstance = new VideoPlayerFace();
				}
			}
		}
		return mInstance;
	}

	public void savePlayHistory(EpisodeInfo ep, int sourceType)
	{
		if (ep != null)
		{
			XLLog.log(TAG, "func savePlayHistory : url = " + ep.mUrl + " , pos = " + ep.mCurPlayPos + " , tag = " + ep.mTag);
			PlayRecordHelper.getInstance().insertPlayRecordToDB(ep, sourceType);
		}
	}

	/**
	 * Returns 0 when no stored record matches the episode, rather than null.
	 */
	public int loadPlayHistory(EpisodeInfo ep)
	{
		int result = 0;
		PlayRecordHelper.PlayRecord record = PlayRecordHelper.getInstance().getRecord(ep);
		if (record != null)
		{
			result = record.played_time;
		}
		XLLog.log(TAG, "func loadPlayHistory : result = " + result + " , EpisodeInfo = " + ep + " , record = " + record);
		return result;
	}

	/**
	 * True unless the current episode is sliced or has mVodType 2; null params or no current
	 * episode also yield true.
	 */
	boolean isNeedLogin(VideoPlayerParams mVideoPlayerParams)
	{
		boolean ret = true;
		if (mVideoPlayerParams instanceof VideoPlayerParams && (mVideoPlayerParams.getCurrentEpisode() instanceof EpisodeInfo))
		{
			XLLog.log(TAG, "params.getCurrentEpisode().mSliced = " + mVideoPlayerParams.getCurrentEpisode().mSliced
					+ " , params.getCurrentEpisode().mVodType = " + mVideoPlayerParams.getCurrentEpisode().mVodType);
			if (mVideoPlayerParams.getCurrentEpisode().mSliced || mVideoPlayerParams.getCurrentEpisode().mVodType == 2)
			{
				ret = false;
			}
		}
		return ret;

	}

	/**
	 * Null for a null episode or a null or empty segment list; otherwise each segment URL and its
	 * duration are added in list order and PlayListUrl joins them into one URL.
	 */
	String createSlicedPlayUrl(EpisodeInfo ep)
	{
		String url = null;
		if (!(ep instanceof EpisodeInfo) || ep.mSlicedUrlList == null || ep.mSlicedUrlList.size() <= 0)
		{
			return url;
		}
		PlayListUrl playlistUrl = new PlayListUrl();
		for (EpisodeInfo.SlicedUrlInfo urlInfo : ep.mSlicedUrlList)
		{
			playlistUrl.addOneUrl(urlInfo.mSlicedUrl, urlInfo.mSlicedDuration);
		}
		url = playlistUrl.makeUrl();
		return url;
	}

	public void startVodPlayFromCloud(Context context, VodInfo info)
	{
		EpisodeInfo episodeInfo = null;
		VideoPlayerParams vodPlayerParams = null;
		if (info != null)
		{
			episodeInfo = new EpisodeInfo();
			vodPlayerParams = new VideoPlayerParams();
			episodeInfo.mTitle = info.file_name;
			episodeInfo.mFileSize = info.file_size;
			episodeInfo.mUrl = info.src_url;
			vodPlayerParams.addEpisode(episodeInfo);
			vodPlayerParams.mVodInfo = info;
			vodPlayerParams.mVodSourceType = VideoPlayerCommon.VedioPlaySource.Cloud;
			// The play mode reports and fetches the position of a torrent's file by its index.
			mTempBtIndex = info.sub_bt_index;
			mTempBtFileName = info.bt_file_name;
		}
		// With null info the params stay null, and the activity is still started carrying a null
		// extra.
		startVodPlayView(context, vodPlayerParams);
	}

	public void startVodPlayFromLixian(Context context, CloudTaskInfo info)
	{
		EpisodeInfo episodeInfo = null;
		VideoPlayerParams vodPlayerParams = null;
		if (info != null)
		{
			episodeInfo = new EpisodeInfo();
			vodPlayerParams = new VideoPlayerParams();
			episodeInfo.mTitle = info.mFileName;
			episodeInfo.mFileSize = info.fileSize;
			episodeInfo.mUrl = info.mUrl;
			vodPlayerParams.addEpisode(episodeInfo);
			vodPlayerParams.mOffLineInfo = info;
			vodPlayerParams.mVodSourceType = VideoPlayerCommon.VedioPlaySource.OFFLINE;
			mTempBtIndex = -100;
			mTempBtFileName = null;
		}
		startVodPlayView(context, vodPlayerParams);
	}

	public void startVodPlayFromLocal(Context context, String filePath)
	{
		VideoPlayerParams vodPlayerParams = new VideoPlayerParams();
		EpisodeInfo episodeInfo = new EpisodeInfo();
		vodPlayerParams.mVodSourceType = VideoPlayerCommon.VedioPlaySource.LOCAL;

		// Only a path ending in ".mp4", compared case-insensitively after trimming, selects mp4;
		// any other ending or an empty path falls back to flv.
		if (!TextUtils.isEmpty(filePath) && filePath.toLowerCase().trim().endsWith(".mp4"))
		{
			episodeInfo.mVodVideoFormat = VideoPlayerCommon.VodVideoFormat.mp4;
		}
		else
		{
			episodeInfo.mVodVideoFormat = VideoPlayerCommon.VodVideoFormat.flv;
		}

		episodeInfo.mUrl = filePath;
		episodeInfo.mTitle = filePath;
		vodPlayerParams.addEpisode(episodeInfo);
		XLLog.log(TAG, "vodPlayerParams.mVodVideoFormat = " + episodeInfo.mVodVideoFormat.name());
		startVodPlayView(context, vodPlayerParams);
	}

	public void startVodPlayFromUrl(Context context, UrlPushInfo info)
	{
		VideoPlayerParams params = new VideoPlayerParams();
		EpisodeInfo episodeInfo = new EpisodeInfo();
		params.mVodSourceType = VideoPlayerCommon.VedioPlaySource.WEB;
		// An empty URL leaves the episode URL unset; info itself must not be null since its URL is
		// read first.
		if (!TextUtils.isEmpty(info.mUrl))
		{
			episodeInfo.mUrl = info.mUrl;
		}

		params.mPushUrlInfo = info;

		params.addEpisode(episodeInfo);
		startVodPlayView(context, params);
	}

	public void startVodPlayView(Context context, VideoPlayerParams vodPlayerParams)
	{
		// instanceof also rejects null, so a null context starts nothing.
		if (context instanceof Context)
		{
			Intent intent = new Intent();
			intent.setClass(context, VideoPlayerActivity.class);
			intent.putExtra("intent_key_vod_player_params", vodPlayerParams);
			// NEW_TASK lets this start from a context that is not an activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	/**
	 * 判断本地资源是否支持播放
	 */
	public static boolean isLocalVodSupport(String file_name)
	{
		// The extension is the text after the last dot; with no dot, lastIndexOf gives -1, dot
		// becomes 0 and the whole name is compared. E.g. "Movie.MKV" yields "mkv", which matches.
		// A null name throws.
		int dot = file_name.lastIndexOf(".") + 1;
		boolean ret = false;
		String dest_name = file_name.substring(dot, file_name.length()).toLowerCase().trim();

		for (int i = 0; i < localvod_category.length; i++)
		{
			if (dest_name.compareTo(localvod_category[i]) == 0)
			{
				ret = true;
				break;
			}
		}

		return ret;
	}

	/**
	 * 判断当前GCID、CID以及文件大小是否已经获取成功
	 */
	public boolean checkSrcInfo(VodInfo vod_info)
	{
		String[] src_info;
		boolean ret = true;

		// The lookup runs only when gcid is null or shorter than 10 characters, or the size is not
		// positive.
		if (vod_info.gcid == null || vod_info.gcid.length() < 10 || vod_info.file_size <= 0)
		{
			// do/while(false) lets break skip the ret = false line: a full parse breaks out with
			// ret true, while a wrong-length result or a parse error falls through to false.
			// Fields set before a failed parse stay changed.
			do
			{
				src_info = mVodPlayManager.getSrcInfoFormSpecialUrl(vod_info.src_url);
				if (src_info != null && src_info.length == 3)
				{
					try
					{
						vod_info.gcid = src_info[0];
						vod_info.cid = src_info[1];
						// The size arrives as hexadecimal; e.g. "1A2B" gives 6699.
						vod_info.file_size = Long.parseLong(src_info[2], 16);
						break;
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}

				ret = false;
			}
			while (false);
		}

		return ret;
	}
}
