/*
 * Requests one page of a BT task's sub-file list and delivers it as a BTSubTaskListQuerryRerult.
 * The constructor turns BTSubTaskListQuerryParam into a signed URL carrying task id, offset and
 * count, and execute starts the HTTP request. The HttpProtocol callback cuts the JSON object out
 * of the body, parses it, stamps every sub-entry with the reply's task id and passes the result to
 * the caller's listener. With a listener set, the HTTP cache is cleared when the body is malformed
 * or rtn is nonzero.
 */
package com.cyvolio.xunleitv.tasklistsync.protocol;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import com.cyvolio.common.log.XLLog;
import com.cyvolio.xunleitv.http.protocol.HttpProtocol;
import com.cyvolio.xunleitv.http.util.DomainUtil;
import com.cyvolio.xunleitv.http.util.SignUtil;
import com.cyvolio.xunleitv.tasklistsync.datatype.BTSubTaskInfo;
import com.cyvolio.xunleitv.tasklistsync.test.TestUtil;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuerryBTSubTaskList 
{
    private static final String TAG = "QuerryDeviceList";
    
    private static final boolean TEST_LOCAL = false;
	
    /**
     * Evaluated once at class load from the main domain current at that time.
     */
    private static final String QUERY_URL = DomainUtil.getMainDomain() + "/getBtSubTaskList";
    
	public static class BTSubTaskListQuerryRerult
	{
		public int rtn;
		public String msg;
		
		public int mUserId;
	    public String mDeviceType;
	    public String mPeerId;
	    public String mImei;
	    
	    public int mTaskId;
	    public int mListOffset;
	    public int mListCount;
	    
	    public List<BTSubTaskInfo> mBTSubTaskInfoList;
		
		public static BTSubTaskListQuerryRerult parseJsonBTSubTaskListQuerryRerult(JSONObject jObj) throws JSONException
		{
			BTSubTaskListQuerryRerult rerult = new BTSubTaskListQuerryRerult();
			
			// Only rtn and msg are required; if either is missing the whole reply becomes the
			// parse-error result with rtn -1.
			rerult.rtn = jObj.getInt("rtn");
			rerult.msg = jObj.getString("msg");

			// The echo fields use opt reads, so a missing key gives 0 or an empty string rather
			// than an exception.
			rerult.mUserId = jObj.optInt("userId");
			rerult.mDeviceType = jObj.optString("deviceType");
			rerult.mPeerId = jObj.optString("peerId");		
			rerult.mImei = jObj.optString("imei");
			
			rerult.mTaskId = jObj.optInt("taskId");
			rerult.mListOffset = jObj.optInt("listOffset");
			rerult.mListCount = jObj.optInt("listCnt");
			
			// Without the list mBTSubTaskInfoList stays null.
			JSONArray jArray = jObj.optJSONArray("btSubTaskInfoList");
			if (null == jArray)
			{
				return rerult;
			}
			
			rerult.mBTSubTaskInfoList = new ArrayList<BTSubTaskInfo>();
			
			// One entry that is not an object or lacks a required BTSubTaskInfo key throws and
			// loses the whole page.
			for (int i=0; i<jArray.length(); i++) {
				JSONObject jInfo = jArray.getJSONObject(i);

				BTSubTaskInfo info = BTSubTaskInfo.parseJsonBTSubTaskInfo(jInfo);
				// Entries carry no task id of their own, so each takes the reply's taskId; an
				// absent taskId leaves them all at 0.
				info.mTaskId = rerult.mTaskId;
				
				rerult.mBTSubTaskInfoList.add(info);
			}

			return rerult;	
		}	
		
		public static BTSubTaskListQuerryRerult getParseJsonErrRerult()
		{
			BTSubTaskListQuerryRerult rerult = new BTSubTaskListQuerryRerult();
			
			rerult.rtn = -1;
			rerult.msg = "数据解析失败";
		    // Callers get rtn -1, the fixed message and no list; the echo fields stay at 0 or
		    // null.
		    rerult.mBTSubTaskInfoList = null;
		    
			return rerult;	
		}
		
	}
	
	public static class BTSubTaskListQuerryParam
	{
		public int mUserId;
	    public String mDeviceType;
	    public String mPeerId;
	    public String mImei;
	    
	    public int mTaskId;
	    public int mListOffset;
	    public int mListCount;
		
		public static String convertBTSubTaskListQuerryParamToUrl(String queryUrl, BTSubTaskListQuerryParam info)
		{
			StringBuffer urlbff = new StringBuffer();
			
			urlbff.append(queryUrl).append("?");
			
			// String values are appended as given, without URL encoding; a null field appears as
			// the text null.
			urlbff.append("userId=").append(info.mUserId);
			urlbff.append("&deviceType=").append(info.mDeviceType);
			urlbff.append("&peerId=").append(info.mPeerId);
			urlbff.append("&imei=").append(info.mImei);
			// The three int fields are always sent, so unset ones go out as 0.
			urlbff.append("&taskId=").append(info.mTaskId);
			urlbff.append("&listOffset=").append(info.mListOffset);
			urlbff.append("&listCnt=").append(info.mListCount);
			
			String url = SignUtil.signUrl(urlbff.toString());
			
			XLLog.log(TAG, String.format("convertBTSubTaskListQuerryParamToUrl, url = %s", url));
			
			return url;
		}
	}
	
	
	public interface OnQuerryBTSubTaskListResponseListener
	{

		/**
		 * HTTP应答回调函数
		 * 
		 * @param requestID
		 *            请求LOGID
		 * @param responseCode
		 *            应答代码，200表示正常，其它值表示异常
		 * @param rerult
		 *            请求结果
		 */
		public void OnResponse(int requestID, int responseCode,
				BTSubTaskListQuerryRerult rerult);
	};
	
	    
	private BTSubTaskListQuerryParam mBTSubTaskListQuerryParam;
	
    private OnQuerryBTSubTaskListResponseListener mOnQuerryBTSubTaskListResponseListener;

    private HttpProtocol mHttpProtocol;

	private HttpProtocol.OnResponseListener mOnResponseListener = new HttpProtocol.OnResponseListener() {
		@Override
		public void OnResponse(int requestID, int responseCode,
				String responseContent) {
			XLLog.log(TAG, String.format("OnResponse, requestID = %d, responseCode = %d", requestID, responseCode));
			
			// With no listener the reply is dropped and the cache is left untouched.
			if (mOnQuerryBTSubTaskListResponseListener == null) {
				XLLog.log(TAG, "OnResponse, listener is null!");
				return;
			}

			// A non-200 reply delivers a null result and keeps the cache, so listeners must
			// null-check rerult.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				XLLog.log(TAG, "OnResponse, responseCode is not 200!");
				mOnQuerryBTSubTaskListResponseListener.OnResponse(requestID, responseCode, null);
				return;
			}

			// Only the span from the first { to the last } is parsed, so text before or after the
			// object is ignored; x{"rtn":0}y yields {"rtn":0}.
			int start = responseContent.indexOf("{");
			int end = responseContent.lastIndexOf("}");

			// No usable brace pair: report code -1 with the error result, clear the cache and
			// return before the rtn check.
			if (start < 0 || end < 0 || start >= end) {
				XLLog.log(TAG, "OnResponse, invalid jason format!");
				
				BTSubTaskListQuerryRerult result = BTSubTaskListQuerryRerult.getParseJsonErrRerult();
				mOnQuerryBTSubTaskListResponseListener.OnResponse(requestID, -1, result);
				mHttpProtocol.removeHttpCache();
				return;
			}

			BTSubTaskListQuerryRerult result;
			try {
				// The end + 1 keeps the closing brace because substring excludes its end index.
				String resultString = responseContent.substring(start, end + 1);
				JSONObject jo = new JSONObject(resultString);
				result = BTSubTaskListQuerryRerult.parseJsonBTSubTaskListQuerryRerult(jo);			
				XLLog.log(TAG, String.format("OnResponse, parse jason finish, rtn = %d", result.rtn));
				// rtn is not checked before delivery, so a server-side error arrives with HTTP
				// code 200 and its own rtn and msg.
				mOnQuerryBTSubTaskListResponseListener.OnResponse(requestID, responseCode, result);
			} catch (JSONException e) {
				e.printStackTrace();
				// A parse exception yields rtn -1, which the check below then uses to clear the
				// cache.
				result = BTSubTaskListQuerryRerult.getParseJsonErrRerult();
				XLLog.log(TAG, "OnResponse, parse jason with exception!");
				mOnQuerryBTSubTaskListResponseListener.OnResponse(requestID, -1, result);
			}

			if (result.rtn != 0)
			{
				mHttpProtocol.removeHttpCache();
			}
		}

	};
	
	@SuppressLint("HandlerLeak") 
	private void testFlow()
	{

		Handler testHandler = new Handler()
		{
			public void handleMessage(Message message) {

				BTSubTaskListQuerryRerult rerult = TestUtil.getTestBTSubTaskListQuerryRerult();
				
				if (null != mOnQuerryBTSubTaskListResponseListener)
				{
					mOnQuerryBTSubTaskListResponseListener.OnResponse(8888, HttpURLConnection.HTTP_OK, rerult);
				}
			}
		};  
            
		Message msg = testHandler.obtainMessage();  
        msg.sendToTarget();            		
	
	}
	
	/**
	 * Builds and signs the URL immediately; no request is sent until execute.
	 */
	public QuerryBTSubTaskList(BTSubTaskListQuerryParam info, OnQuerryBTSubTaskListResponseListener listener)
	{
		this.mBTSubTaskListQuerryParam = info;

		String url = BTSubTaskListQuerryParam.convertBTSubTaskListQuerryParamToUrl(QUERY_URL,
				this.mBTSubTaskListQuerryParam);

		this.mOnQuerryBTSubTaskListResponseListener = listener;
		
		this.mHttpProtocol = new HttpProtocol(url, mOnResponseListener, true);
	}
	
	/**
	 * Delegates to the single HttpProtocol built in the constructor and returns its request id.
	 */
	public int execute()
	{		
		int requestID = mHttpProtocol.execute();
		XLLog.log(TAG, String.format(
				"execute, requestID = %s", requestID));
		return requestID;
	}

}
