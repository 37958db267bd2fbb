/*
 * App-wide constants: product identifiers, a cookie header line, cache paths under external
 * storage, screen metrics, VOD URL types, dispatcher size codes, network names and classes,
 * resolution levels, subtitle keys and generic error codes. Several fields are static but not
 * final, so other code can reassign them at runtime.
 */
package com.cyvolio.xunleitv.vod.protocol;

import android.os.Environment;

public class Constant
{

	public static int PRODUCT_ID = 39;
	public static int BUSSINESS_TYPE = 20;
	
	/**
	 * Built as a complete header line ending in CR LF, so it can be placed directly into a raw
	 * header block.
	 */
	public static String cookie = "Cookie: userid=" + 501 + "\r\n";
	
	//封面基本地址
	public static String fileCachePath = Environment.getExternalStorageDirectory().getPath() + "/CLOUDPLAY/temp/";
	/**
	 * These paths are computed once, when the class loads; a later change of external storage is
	 * not reflected in them.
	 */
	public static String localScreenShot = Environment.getExternalStorageDirectory().getPath() + "/CLOUDPLAY/localscreenshot/";
	public static String LOADING_IMG_FULLPATH = Environment.getExternalStorageDirectory().getPath() + "/CLOUDPLAY/loading/loading_img";

	/**
	 * Screen size stays 0 and density stays 1.0 until other code assigns real values, so any
	 * division by these sizes must happen only after that.
	 */
	public static int SCREEN_WIDTH = 0;
	public static int SCREEN_HEIGHT = 0;
	public static float DENSITY = 1.0f;
	
	//云播VOD URL优先级
	
	//下面几个类型是VOD返回字段的
	public final static int ORIN_VOD_URL = 0;
	/**
	 * These four values are the url_type codes; VideoPlayMode starts at FLUENCY_VOD_URL.
	 */
	public final static int NORMAL_VOD_URL = 1;
	public final static int HIGH_VOD_URL = 2;
	public final static int FLUENCY_VOD_URL = 3;
	
	//Dispatcher 上报字段
	public final static int NORMAL_SIZE = 0;
	public final static int SUITABLE_SIZE = 1;
	public final static int FULL_SIZE = 2;
	public final static int ORIGIN_SIZE = 3;
	
	public static final String NETWORK_WIFI = "wifi";
	public static final String NETWORK_OTHER = "other";
	public static final String NETWORK_NONE = "none";
	public static final String NETWORK_2G_WAP = "2g_wap";
	public static final String NETWORK_2G_NET = "2g_net";
	public static final String NETWORK_3G = "3g";
	public static final String NETWORK_4G = "4g";
	
	/** Unknown network class. */
	public static final int NETWORK_CLASS_UNKNOWN = 0;

	/** Class of broadly defined "2G" networks. */
	public static final int NETWORK_CLASS_2G = 1;

	/** Class of broadly defined "3G" networks. */
	public static final int NETWORK_CLASS_3G = 2;
	
	/** Class of broadly defined "4G" networks. */
	public static final int NETWORK_CLASS_4G = 3;
	
	public static final int RESOLUTION_NORMAL=0;		//标清0
	public static final int RESOLUTION_HIGH = 1;		//高清1
	public static final int RESOLUTION_SUPER = 2;		//超清2

	//服务器返回的具体的视频url类型：超清、高清、标清字幕状态对应的key
	public static final String FLUENCY_HAS_SUBTITLE = "fluency_has_subtitle";
	public static final String NORMAL_HAS_SUBTITLE = "normal_has_subtitle";
	public static final String HIGH_HAS_SUBTITLE = "high_has_subtitle";
	public static final String LIXIAN_URL = "orin_url";	//lixian url based on info_hash for vod
	
	public static final int ERROR_UNKNOWN = -5001;
	public static final int ERROR_DEFAULT = -5000;
	
}
