/*
 * Queries the server for one user's device list and hands the parsed result to a caller-supplied
 * listener. The constructor turns a DeviceListQuerryParam into a signed URL and wraps it in an
 * HttpProtocol together with the internal response listener. execute then starts the request and
 * returns its ID. When the reply arrives, the internal listener trims the body to its outermost
 * braces, parses it into DeviceListQuerryRerult and DeviceInfo objects, forwards the result, and
 * calls removeHttpCache when the body is malformed or rtn is not 0.
 */
package com.cyvolio.xunleitv.tasklistsync.protocol;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import com.cyvolio.common.log.XLLog;
import com.cyvolio.xunleitv.http.protocol.HttpProtocol;
import com.cyvolio.xunleitv.http.util.DomainUtil;
import com.cyvolio.xunleitv.http.util.SignUtil;
import com.cyvolio.xunleitv.tasklistsync.test.TestUtil;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 查询设备列表
 */
public class QuerryDeviceList {
	private static final String TAG = "QuerryDeviceList";
	
	private static final boolean TEST_LOCAL = false;
	
	private static final String QUERY_URL = DomainUtil.getMainDomain()+"/getDeviceList";
	
	private HttpProtocol mHttpProtocol;
	private OnQuerryDeviceListResponseListener mOnQuerryDeviceListResponseListener;
	
	private DeviceListQuerryParam mDeviceListQuerryParam;
	
	@SuppressLint("HandlerLeak")
	private void testFlow() {
		// A no-argument Handler binds to the calling thread's Looper, so the canned result reaches
		// the listener later on that thread, after execute has already returned 8888, just as an
		// asynchronous reply would.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				DeviceListQuerryRerult deviceListQuerryRerult = TestUtil.getTestDeviceListQuerryRerult();
				if (mOnQuerryDeviceListResponseListener != null) {
					mOnQuerryDeviceListResponseListener.OnResponse(8888, 200, deviceListQuerryRerult);		
				}
			}
		};
		
		Message msg = handler.obtainMessage();
		msg.sendToTarget();
		
	}
	
	/**
	 * The URL is built from param once, here, so changing param afterwards does not alter the
	 * request. mOnResponseListener is already non-null when passed on, because field initializers
	 * run before the constructor body.
	 */
	public QuerryDeviceList(DeviceListQuerryParam param, OnQuerryDeviceListResponseListener l) {
		
		mDeviceListQuerryParam = param;
		String url = DeviceListQuerryParam.convertDeviceListQuerryParamToUrl(QUERY_URL, mDeviceListQuerryParam);
		
		mOnQuerryDeviceListResponseListener = l;
		
		mHttpProtocol = new HttpProtocol(url, mOnResponseListener, true);
	}
	
	private HttpProtocol.OnResponseListener mOnResponseListener = new HttpProtocol.OnResponseListener() {

		@Override
		public void OnResponse(int requestID, int responseCode, String responseContent) {
			XLLog.log(TAG, String.format("OnResponse, requestID = %d, responseCode = %d", requestID, responseCode));
			
			if (mOnQuerryDeviceListResponseListener == null) {
				XLLog.log(TAG, "OnResponse, listener is null!");
				return;
			}
			
			if (responseCode != HttpURLConnection.HTTP_OK) {
				XLLog.log(TAG, "OnResponse, responseCode is not " + HttpURLConnection.HTTP_OK + "!");
				mOnQuerryDeviceListResponseListener.OnResponse(requestID, responseCode, null);
				return;
			}
			
			//截取合法数据
			int start = responseContent.indexOf("{");
			int end = responseContent.lastIndexOf("}");
			// Keeps only the span from the first { to the last }. For cb({"rtn":0}), start is 3
			// and end is 11, giving {"rtn":0}. A missing brace, or a body like }{, is rejected
			// here.
			if (start < 0 || end < 0 || start >= end) {
				XLLog.log(TAG, "OnResponse, invalid jason format!");	
				mOnQuerryDeviceListResponseListener.OnResponse(requestID, -1, DeviceListQuerryRerult.getParseJsonErrRerult());
				
				//清除Cache
				mHttpProtocol.removeHttpCache();
				return;
			}
			responseContent = responseContent.substring(start, end+1);
			
			DeviceListQuerryRerult rerult;
			try {
				JSONObject jObj = new JSONObject(responseContent);
				// A missing rtn or msg, or any device entry lacking one of its seven fields,
				// throws JSONException into the catch below, so a single bad entry fails the whole
				// list.
				rerult = DeviceListQuerryRerult.parseJsonDeviceListQuerryRerult(jObj);	
				XLLog.log(TAG, String.format("OnResponse, parse jason finish, rtn = %d", rerult.rtn));
				mOnQuerryDeviceListResponseListener.OnResponse(requestID, responseCode, rerult);
			} catch (JSONException e) {		
				e.printStackTrace();
				rerult = DeviceListQuerryRerult.getParseJsonErrRerult();
				XLLog.log(TAG, "OnResponse, parse jason with exception!");
				mOnQuerryDeviceListResponseListener.OnResponse(requestID, -1, rerult);
			}
			
			//清除Cache
			if (rerult.rtn != 0) {
				// This runs after the listener has been called, for both parsed and error results;
				// removeHttpCache is skipped only when rtn is 0.
				mHttpProtocol.removeHttpCache();
			}
		}
	};
	
	public int execute() {
		if (TEST_LOCAL) {
			testFlow();
			return 8888;
		}
		
		int requestID = mHttpProtocol.execute();
		
		XLLog.log(TAG, String.format("execute, requestID = %s", requestID));
		
		return requestID;
	}
	
	//===========================================
	
	public interface OnQuerryDeviceListResponseListener {
		public void OnResponse(int requestID, int responseCode, DeviceListQuerryRerult rerult);
	}
/*	
	{
	    “rtn” : 0,
	    “msg” : “ok”,
	    “deviceInfoList” : [
	        {
	            “userId” : 123,  //迅雷好友id
			    "deviceType": "2",  //指定设备号
			    "deviceName": “迅雷游戏机”，
			    "version": "2.8.8"，
			    “peerId” : "SGLIKO203G78235"，
			    "imei": "23402348"，
			    "taskCount": 3    //任务个数
	        }
	    ]
	}
*/
	public static class DeviceListQuerryRerult {
		public int rtn;
		public String msg;
		public List<DeviceInfo> deviceInfoList;

		public static DeviceListQuerryRerult parseJsonDeviceListQuerryRerult(JSONObject jObj) throws JSONException {
			DeviceListQuerryRerult rerult = new DeviceListQuerryRerult();
			
			rerult.rtn = jObj.getInt("rtn");
			rerult.msg = jObj.getString("msg");
			
			// optJSONArray gives null for an absent or non-array key, so deviceInfoList then stays
			// null rather than empty.
			JSONArray jArray = jObj.optJSONArray("deviceInfoList");
			if (jArray != null) {
				rerult.deviceInfoList = new ArrayList<DeviceInfo>();
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject jDeviceInfo = jArray.getJSONObject(i);
					DeviceInfo deviceInfo = DeviceInfo.parseJsonDeviceInfo(jDeviceInfo);		
					
					rerult.deviceInfoList.add(deviceInfo);					
				}
			}
		
			return rerult;
		}
		
		public static DeviceListQuerryRerult getParseJsonErrRerult() {
			DeviceListQuerryRerult rerult = new DeviceListQuerryRerult();
			rerult.rtn = -1;
			rerult.msg = "数据解析失败";
			rerult.deviceInfoList = null;
			
			return rerult;
		}
		
	}
	
	public static class DeviceInfo {
		public int mUserId;
	    public String mDeviceType;
	    public String mDeviceName;
	    public String mVersion;
	    public String mPeerId;
	    public String mImei;
	    public int mTaskCount;
	    
	    public static DeviceInfo parseJsonDeviceInfo(JSONObject jObj) throws JSONException {
	    	DeviceInfo deviceInfo = new DeviceInfo();
	    	
	    	deviceInfo.mUserId = jObj.getInt("userId");
	    	deviceInfo.mDeviceType = jObj.getString("deviceType");
	    	deviceInfo.mDeviceName = jObj.getString("deviceName");
	    	deviceInfo.mVersion = jObj.getString("version");
	    	deviceInfo.mPeerId = jObj.getString("peerId");
	    	deviceInfo.mImei = jObj.getString("imei");
	    	deviceInfo.mTaskCount = jObj.getInt("taskCount");
			
			return deviceInfo;
		}
	}
	
	public static class DeviceListQuerryParam {
		public int mUserId;
		
		/**
		 * For mUserId 123 this builds QUERY_URL?userId=123, which SignUtil.signUrl then rewrites.
		 * The signed form is what gets requested and logged.
		 */
		public static String convertDeviceListQuerryParamToUrl(String queryUrl, DeviceListQuerryParam param) {
			StringBuffer urlbff = new StringBuffer();
			
			urlbff.append(queryUrl).append("?");
			
			urlbff.append("userId=").append(param.mUserId);
			String url = SignUtil.signUrl(urlbff.toString());
			
			XLLog.log(TAG, String.format("convertDeviceInfoToUrl, url = %s", url));
			
			return url;
		}
	
	}
	
}
