package com.cyvolio.xunleitv.vod.protocol;

import com.cyvolio.common.log.XLLog;

/**
 * Holds the host of the cloud (LiXian) and cloud-play (VOD) servers. initLiXianHost puts it back
 * to the configured one, e.g. after the server refused the play-url request (403).
 */
public class ServerHostManager {

	private static final String TAG = "ServerHostManager";

	public static final String DEFAULT_LIXIAN_HOST = "vod.example";

	private static volatile String sLiXianHost = DEFAULT_LIXIAN_HOST;

	public ServerHostManager() {
	}

	public void initLiXianHost() {
		sLiXianHost = DEFAULT_LIXIAN_HOST;
		XLLog.log(TAG, "initLiXianHost host = " + sLiXianHost);
	}

	public static String getLiXianHost() {
		return sLiXianHost;
	}
}
