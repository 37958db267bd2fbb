package com.cyvolio.xunleitv.vodplayer.vod;

/**
 * 下载播放记录表格
 */
public class DownloadRecordTable {
	// 下载播放记录表格
	public static final String TABLE_NAME = "local_play_record";
	// 下载播放记录URI
	public static final String PATH = "normal_local_play_record";
	// 下载播放AUTHORITY
	public static final String AUTHORITY = "com.cyvolio.cloud.provider";
	// 下载号
	public static final String TASK_ID = "_id";
	// 下载名
	public static final String TASK_NAME = "vedio_name";
	// 播放时长
	public static final String PLAY_TIME = "play_time";
	// 视频时长
	public static final String LENGHT = "length";
	// AUTHORITY_CODE
	public static final int AUTHORITY_CODE = 812;
}
