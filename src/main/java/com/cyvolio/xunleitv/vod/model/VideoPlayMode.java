/*
 * Base holder for the state of one playback session: context, play mode, prepared URL, file name,
 * per-quality URLs with availability and subtitle flags, resume position and duration. Subclasses
 * implement saveVideoInfo to persist this state. The getters and setters only read and write the
 * public fields, which callers can also set directly.
 */
package com.cyvolio.xunleitv.vod.model;

import android.content.Context;

import com.cyvolio.xunleitv.vod.protocol.Constant;
import com.cyvolio.xunleitv.vodplayer.VideoPlayerCommon;

import java.util.HashMap;
import java.util.Map;

//存储不同播放模式的属性
public abstract class VideoPlayMode {

	public static final int TIME_GAP = 2;
	public static final int ABILITY_HIGH_AND_NORMAL = 100;
	public static final int ABILITY_ONLY_NORMAL = 101;
	public static final int ABILITY_ONLY_HIGH = 102;
	public static final int ABILITY_ONLY_ORIN = 103;

	public Context mContext;
	public String mUrlReady;
	public String mFileName;
	public String url_normal;
	public String url_high;
	public boolean is_fluency_play_available = false;
	public boolean is_high_play_available = false;
	public boolean is_normal_play_available = false;
	public boolean fluency_has_subtitle = false;
	public boolean normal_has_subtitle = false;
	public boolean high_has_subtitle = false;
	public Map<Integer, String> url_map = new HashMap<Integer, String>();
	/**
	 * Holds one of the Constant VOD URL types, 0 to 3; the default is the fluency type, 3.
	 */
	public int url_type = Constant.FLUENCY_VOD_URL;
	public int mPlayMode; //播放模式
	public int mPlayedTime; //上次播放头位置
	public int mDuration; //播放时长
	
	public String cid = null;
	public String gcid = null; 

	
    public abstract void saveVideoInfo();
	
	public VideoPlayMode(Context context,int playMode)
	{
		// Resume position and duration start at 0 for each new mode and are filled in later
		// through the setters.
		mPlayMode = playMode;
		mContext = context;
		mPlayedTime = 0;
		mDuration = 0;
	}	
	
	public String getCid() {
		return cid;
	}

	//云播模式
	public boolean isCloudPlayMode()
	{
		// Cloud play requires mPlayMode to equal the player's CLOUD_PLAY_MODE, and local play is
		// tested against -1; for any value other than these two, both checks return false.
		return (VideoPlayerCommon.VodPlayMode.CLOUD_PLAY_MODE == mPlayMode);
	}
		
	//本地
	public boolean isLocalPlayMode()
	{
		return (-1 == mPlayMode);
	}
	
	//获取播放模式
	public int getPlayMode()
	{
		return mPlayMode;
	}
	
	//获取视频文件名
	public String getFileName()
	{
		return mFileName;
	}
	
	public String getGcid() 
	{
		return gcid;
	}
	
	//获取假url
	public String getPreparedUrl()
	{
		return mUrlReady;
	}

	//获取上次播放到的位置
	public int getPlayedTime()
	{
		return mPlayedTime;
	}
	
	public void setPlayedTime(int playedtime)
	{
		// The value is stored as given, with no range check against mDuration.
		mPlayedTime = playedtime;
	}
	
	
	public int getDuration()
	{
		return mDuration;
	}
	public void setDuration(int duration)
	{
		mDuration = duration;
	}

	
	public String getUrl_high() {
		return url_high;
	}

	public String getUrl_normal() {
		return url_normal;
	}
	
	public int getUrl_type() {
		return url_type;
	}
	
	public void setUrl_type(int url_type) {
		this.url_type = url_type;
	}

	
}
