package com.cyvolio.xunleitv.vod.protocol;

import android.os.Handler;

import java.util.List;

/**
 * Callbacks delivering the results of VOD requests; the first int argument carries the response
 * code of each request, and the Handler passed in is where the implementer posts the result.
 */
public interface VodPlayInterface {


	/**
	 * pageSize is an int but pageNum is passed as a String; callbackWhat is the message code the
	 * implementer should use when it reports to the handler.
	 */
	void onReqVodPlayListCallBack(int i, VodPlayData.VodSpaceData vodSpaceData, int pageSize, String pageNum, int callbackWhat,
                                  Handler handler);
	
	void onReqSearchListCallBack(int i, VodPlayData.VodSpaceData vodSpaceData, String keyword, Handler handler);
	void onReqDeleteListCallBack(int i, List<VodInfo> vodInfoList, Handler handler , ModuleId moduleId);
	void onReqAddAndCollectCallBack(int i, VodPlayData.StructBatchOperateRet ret, String gcid, String url, int operaType, ModuleId moduleId,Handler handler);

	void onReqGetMethodVodCallBack(int response_what, VodInfo vod, Handler handler);
	void onReqBatchReqLastPlayPosCallBack(int response_what, List<VodInfo> vodlist, Handler handler);
	/**
	 * Unlike most callbacks here, this one and the last-play-position, report and screenshot
	 * callbacks get no Handler, so the implementer must choose its own thread for delivery.
	 */
	void onQueryShubByUrlCallBack(int response_what, String preurl, String path, String url, long sizeByte);
	void onReqReportPlayPosCallBack(int response_what);
	
	void onReqIsVedioUrlSingleCallBack(int response_what, String result_url, String result_gcid, Handler handler);
	void onReqIsVedioUrlBatchCallBack(int response_what, VodPlayData.StructBatchOperateRet ret, Handler handler);
	void onReqLastPlayPosCallBack(int result, int lastPlayPos);
	void onReqSubBtCallBack(int response_what, List<VodInfo> vodSubBtList, String orinurl, Handler handler);
	void onReqScreenShotCallBack(int response_what, com.cyvolio.xunleitv.vod.protocol.VodPlayData.StructScreenShotInfo screenshot_info);
	void onGetVodUrlCallBack(int response_what, VodUrlGetInfo vod);
}
