/*
 * Declares the callbacks through which VOD request results are delivered. Every method takes an
 * int result code first, followed by the data of the finished request or the parameters it was
 * made with. Nine of the fourteen also carry a Handler, so the implementer can pass the outcome to
 * that Handler's thread.
 */
package com.cyvolio.xunleitv.vod.protocol;

import android.os.Handler;

import java.util.List;

public interface VodPlayInterface {


	/**
	 * client_fresh_type, type and sort_id are those the list was requested with: the refresh type
	 * (REFRESH_ALL or LOADING_MORE), the list type ("all" or "yibo") and the sort order.
	 */
	void onReqVodPlayListCallBack(int i, VodPlayData.VodSpaceData vodSpaceData, int client_fresh_type, String type, int sort_id,
                                  Handler handler);
	
	void onReqSearchListCallBack(int i, VodPlayData.VodSpaceData vodSpaceData, String keyword, Handler handler);
	void onReqDeleteListCallBack(int i, List<VodInfo> vodInfoList, Handler handler , ModuleId moduleId);
	/**
	 * ret carries the batch outcome, while add_url, add_filename and operaType identify the add or
	 * collect operation that produced it.
	 */
	void onReqAddAndCollectCallBack(int i, VodPlayData.StructBatchOperateRet ret, String add_url, String add_filename, int operaType, ModuleId moduleId,Handler handler);

	void onReqGetMethodVodCallBack(int response_what, VodInfo vod, Handler handler);
	void onReqBatchReqLastPlayPosCallBack(int response_what, List<VodInfo> vodlist, Handler handler);
	/**
	 * This callback and onReqReportPlayPosCallBack, onReqLastPlayPosCallBack,
	 * onReqScreenShotCallBack and onGetVodUrlCallBack take no Handler, so their implementations
	 * run on whatever thread invokes them.
	 */
	void onQueryShubByUrlCallBack(int response_what, String preurl, String path, String url, long sizeByte);
	void onReqReportPlayPosCallBack(int response_what);
	
	void onReqIsVedioUrlSingleCallBack(int response_what, String query_url, String vedio_name, Handler handler);
	void onReqIsVedioUrlBatchCallBack(int response_what, VodPlayData.StructBatchOperateRet ret, Handler handler);
	void onReqLastPlayPosCallBack(int result, int lastPlayPos);
	void onReqSubBtCallBack(int response_what, List<VodInfo> vodSubBtList, String orinurl, Handler handler);
	void onReqScreenShotCallBack(int response_what, com.cyvolio.xunleitv.vod.protocol.VodPlayData.StructScreenShotInfo screenshot_info);
	void onGetVodUrlCallBack(int response_what, VodUrlGetInfo vod);
}
