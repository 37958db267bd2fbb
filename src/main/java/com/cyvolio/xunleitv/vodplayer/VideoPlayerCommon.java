/*
 * Static helpers that turn player millisecond values into padded HH:MM:SS text, build "elapsed /
 * total" labels, and format transfer speeds as KB or MB, with the layout of each taken from string
 * resources. formatTimeElap formats both of its parts through formatTime. The time helpers fetch
 * the global context from Env, so it must be set before they run. Also holds the enums and integer
 * constant groups for play modes, sources, definitions, sizes and operations.
 */
package com.cyvolio.xunleitv.vodplayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.cyvolio.common.env.Env;
import com.cyvolio.xunleitv.R;
import com.cyvolio.xunleitv.util.Util;

import java.text.DecimalFormat;

@SuppressLint("StringFormatMatches")
public class VideoPlayerCommon
{
	public static String formatTime(int time)
	{
		String result = null;
		Context ctx = Env.getContext();

		if (time >= 0)
		{
			// Input is milliseconds; e.g. 3725000 becomes 3725 s, then hour 1, minu 2, sec 5,
			// padded to "01", "02", "05". Hours are not capped, so 100 hours stays "100".
			time /= 1000;
			int hour = time / 3600;
			int minu = time / 60 % 60;
			int sec = time % 60;
			
			StringBuilder hourStrBuilder = new StringBuilder();
			StringBuilder minuStrBuilder = new StringBuilder();
			StringBuilder secStrBuilder = new StringBuilder();

			if (hour < 10)
				hourStrBuilder.append(0);
			if (minu < 10)
				minuStrBuilder.append(0);
			if (sec < 10)
				secStrBuilder.append(0);

			hourStrBuilder.append(hour);
			minuStrBuilder.append(minu);
			secStrBuilder.append(sec);

			// The resource pattern supplies the separators; the hour builder is passed as an
			// object and is formatted through its toString.
			result = String.format(ctx.getString(R.string.vod_time_format),hourStrBuilder,minuStrBuilder.toString(),secStrBuilder.toString());
		}
		else
		{
			// Any negative time yields the placeholder text instead of digits.
			result = ctx.getString(R.string.vod_time_format_default);
		}

		return result;
	}

	public static String formatTimeElap(int curPlayProgress, int duration)
	{
		String result = null;
		Context ctx = Env.getContext();
		
		// Zero progress counts as not started and shows the elapsed placeholder; a non-positive
		// duration puts the default time text in place of the total.
		if( curPlayProgress > 0 )
		{
			String elap = formatTime(curPlayProgress);
			String total = null;
			if ( duration > 0 )
			{
				total = formatTime(duration);
			}
			if (TextUtils.isEmpty(total))
			{
				total = ctx.getString(R.string.vod_time_format_default);
			}
			result = String.format(ctx.getString(R.string.vod_time_format_elapsed), elap, total);
		}
		else
		{
			result = ctx.getString(R.string.vod_time_format_elapsed_default);
		}
		
		return result;
	}
	
	public static String formatSpeed(int speed)
	{
		String result = null;
		double kbps = 0;
		if (speed > 0)
		{
			// Integer division happens before widening to double, so 1500 gives 1, not 1.46.
			kbps = speed / 1024;
		}
		// Clamped so the display tops out at 4 MB; e.g. 3145728 gives 3072 KB, shown through the
		// MB pattern as "3", and 1572864 gives "1.5".
		if (kbps > 4096)
		{ // 最高 4M
			kbps = 4096;
		}
		// At most one decimal, with a trailing zero dropped.
		DecimalFormat df = new DecimalFormat("0.#");
		if (kbps >= 1024)
		{ // 大于 1M
			double s = (kbps / 1024);
			result = String.format(Util.getString(R.string.vod_speed_format_mb), df.format(s));
		}
		else
		{
			result = String.format(Util.getString(R.string.vod_speed_format_kb), df.format(kbps));
		}
		return result;
	}
	
	public static enum VodVideoFormat
	{
		flv, mp4
	}
	
	public static enum VodSectionType
	{
		tel, cnc, small_sp
	}
	
	public interface VodPlayMode 
	{		
		final static int CLOUD_PLAY_MODE = 3;  //云播
		final static int LOCAL_DOWNLOAD_PLAY_MODE = 1; //离线下载
		final static int LOCAL_WIFI_PLAY_MODE = 5; //局域网 启动wifi 共享	
		final static int LOCAL_XV_PLAY_MODE = -1; //局域网 同屏	
		final static int PLAY_RECORD_PLAY_MODE = 4; //播放记录播放		
		final static int WEBVIEW_PLAY_MODE = 2; //网页播放	        		
	}
	
	public interface VedioPlayState
	{
	}
	
	public interface VedioPlaySource
	{
		final static int Cloud = 0; //云播
		final static int OFFLINE = 1; //离线
		final static int LOCAL = 2; //本地		
		final static int WEB = 3; //网页	
	}
	
	public interface VedioDefinition
	{
		final static int ORIGINAL = 0; //原画
		final static int NORMAL = 1; //普清
		final static int FLUENCY = 2; //流畅
		final static int HIGH = 3; //超清
	}
	
	/**
	 * 定义不同格式码率的视频播放的地址
	 */
	public interface VideoDefinitionMode
	{
		final static int ORIN_VOD_URL = 0;
		final static int FLUENCY_VOD_URL = 1;
		final static int NORMAL_VOD_URL = 2;
		final static int HIGH_VOD_URL = 3;
	}
	
	public interface VideoPlayerSize
	{
		final static int NORMAL_SIZE = 0;
		final static int SUITABLE_SIZE = 1;
		final static int FULL_SIZE = 2;
		final static int ORIGIN_SIZE = 3;
	}
	
	public interface VisibleOperation
	{
		final static int VEDIO_VISIBLE = 0;
		final static int AUDIO_VISIBLE = 1;
	}
	
	
	public interface VolumeOperation
	{
		final static int INCREASE_VOLUME = 0;
		final static int DECREASE_VOLUME = 1;
	}
}
