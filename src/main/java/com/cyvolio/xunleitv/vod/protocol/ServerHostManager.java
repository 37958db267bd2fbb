package com.cyvolio.xunleitv.vod.protocol;

import com.cyvolio.downloadprovider.service.DownloadService;
import com.cyvolio.downloadprovider.service.LiXianManager;

/**
 * Sets up the LiXian server host again. LiXianManager calls it when a VOD url request answers 403
 * (the download environment is wrong): the native LiXian side is initialised once more.
 */
public class ServerHostManager
{
	public void initLiXianHost()
	{
		LiXianManager manager = LiXianManager.getInstance();
		manager.init(DownloadService.getInstance(), manager);
	}
}
