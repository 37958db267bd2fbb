/*
 * Fetches one page of a user's task list for a given device and delivers the parsed result to a
 * listener. Construction signs a URL built from all the TaskListQuerryParam fields and wraps it in
 * an HttpProtocol. execute starts the request, or posts a canned result when TEST_LOCAL is set.
 * The internal response listener trims and parses the body into TaskListQuerryRerult with its
 * TaskInfo list, reports it, and calls removeHttpCache for malformed bodies or any non-zero rtn.
 */
package com.cyvolio.xunleitv.tasklistsync.protocol;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import com.cyvolio.common.log.XLLog;
import com.cyvolio.xunleitv.http.protocol.HttpProtocol;
import com.cyvolio.xunleitv.http.util.DomainUtil;
import com.cyvolio.xunleitv.http.util.SignUtil;
import com.cyvolio.xunleitv.tasklistsync.datatype.TaskInfo;
import com.cyvolio.xunleitv.tasklistsync.test.TestUtil;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 查询任务列表
 */
public class QuerryTaskList {
	private static final String TAG = "QuerryDeviceList";
	
	private static final boolean TEST_LOCAL = false;
	
	private static final String QUERY_URL = DomainUtil.getMainDomain()+"/getTaskList";
	
	private HttpProtocol mHttpProtocol;
	private OnQuerryTaskListResponseListener mOnQuerryTaskListResponseListener;
	
	private TaskListQuerryParam mTaskListQuerryParam;
	
	@SuppressLint("HandlerLeak")
	private void testFlow() {
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				TaskListQuerryRerult rerult = TestUtil.getTestTaskListQuerryRerult();
				if (mOnQuerryTaskListResponseListener != null) {
					mOnQuerryTaskListResponseListener.OnResponse(8888, 200, rerult);		
				}
			}
		};
		
		Message msg = handler.obtainMessage();
		msg.sendToTarget();
		
	}
	
	/**
	 * All six fields of param are frozen into the signed URL here, so fetching another page, for
	 * example a different mListOffset, takes a new QuerryTaskList instance.
	 */
	public QuerryTaskList(TaskListQuerryParam param, OnQuerryTaskListResponseListener l) {
		
		mTaskListQuerryParam = param;
		String url = TaskListQuerryParam.convertTaskListQuerryParamToUrl(QUERY_URL, mTaskListQuerryParam);
		
		mOnQuerryTaskListResponseListener = l;
		
		mHttpProtocol = new HttpProtocol(url, mOnResponseListener, true);
	}
	
	private HttpProtocol.OnResponseListener mOnResponseListener = new HttpProtocol.OnResponseListener() {

		@Override
		public void OnResponse(int requestID, int responseCode, String responseContent) {
			XLLog.log(TAG, String.format("OnResponse, requestID = %d, responseCode = %d", requestID, responseCode));
			
			if (mOnQuerryTaskListResponseListener == null) {
				XLLog.log(TAG, "OnResponse, listener is null!");
				return;
			}
			
			if (responseCode != HttpURLConnection.HTTP_OK) {
				XLLog.log(TAG, "OnResponse, responseCode is not " + HttpURLConnection.HTTP_OK + "!");
				mOnQuerryTaskListResponseListener.OnResponse(requestID, responseCode, null);
				return;
			}
			
			//截取合法数据
			int start = responseContent.indexOf("{");
			int end = responseContent.lastIndexOf("}");
			// A body of only whitespace, for example, gives start -1 and lands here: the listener
			// gets -1 with the error result, and removeHttpCache is called.
			if (start < 0 || end < 0 || start >= end) {
				XLLog.log(TAG, "OnResponse, invalid jason format!");	
				mOnQuerryTaskListResponseListener.OnResponse(requestID, -1, TaskListQuerryRerult.getParseJsonErrRerult());
				
				//清除Cache
				mHttpProtocol.removeHttpCache();
				return;
			}
			responseContent = responseContent.substring(start, end+1);
			
			TaskListQuerryRerult rerult;
			try {
				JSONObject jObj = new JSONObject(responseContent);
				// Only rtn and msg are mandatory; the other top-level keys fall back to 0 or an
				// empty string. A JSONException from the mandatory keys or from reading the task
				// array goes to the catch, which reports -1.
				rerult = TaskListQuerryRerult.parseJsonTaskListQuerryRerult(jObj);	
				XLLog.log(TAG, String.format("OnResponse, parse jason finish, rtn = %d", rerult.rtn));
				mOnQuerryTaskListResponseListener.OnResponse(requestID, responseCode, rerult);
			} catch (JSONException e) {		
				e.printStackTrace();
				rerult = TaskListQuerryRerult.getParseJsonErrRerult();
				XLLog.log(TAG, "OnResponse, parse jason with exception!");
				mOnQuerryTaskListResponseListener.OnResponse(requestID, -1, rerult);
			}
			
			//清除Cache
			if (rerult.rtn != 0) {
				// Because the test is rtn != 0, this also runs when the server reports rtn 1 (no
				// matching task), as well as for the -1 error result.
				mHttpProtocol.removeHttpCache();
			}
		}
	};
	
	/**
	 * Returns the ID from HttpProtocol.execute. In test mode it returns the fixed 8888, which
	 * testFlow also passes to the listener.
	 */
	public int execute() {
		if (TEST_LOCAL) {
			testFlow();
			return 8888;
		}
		
		int requestID = mHttpProtocol.execute();
		
		XLLog.log(TAG, String.format("execute, requestID = %s", requestID));
		
		return requestID;
	}
/*	
	rtn：0 ok 1 没有对应任务
	msg：相关消息提示。
	userId：迅雷好友Id
	taskInfoList：任务列表
	deviceType：指定设备号
	peerId：设备peerId
	imei：设备imei
	gdriveId：设备gdriveId（预留）
	listOffset：父任务拉取列表的起始位置
	listCnt：父任务拉取列表的任务总数
*/
	
	public static class TaskListQuerryRerult {
		public int rtn;
		public String msg;
		public int mUserId;
		public String mDeviceType;
		public String mPeerId;
		public String mImei;
		public int mListOffset;
		public int mListCount;
		
		public List<TaskInfo> mTaskInfoList;

		public static TaskListQuerryRerult parseJsonTaskListQuerryRerult(JSONObject jObj) throws JSONException {
			TaskListQuerryRerult rerult = new TaskListQuerryRerult();
			
			rerult.rtn = jObj.getInt("rtn");
			rerult.msg = jObj.getString("msg");
			
			rerult.mUserId = jObj.optInt("userId");
			rerult.mDeviceType = jObj.optString("deviceType");
			rerult.mPeerId = jObj.optString("peerId");
			rerult.mImei = jObj.optString("imei");
			rerult.mListOffset = jObj.optInt("listOffset");
			rerult.mListCount = jObj.optInt("listCnt");
			
			// mTaskInfoList stays null when taskInfoList is absent, while an empty array yields an
			// empty list.
			JSONArray jArray = jObj.optJSONArray("taskInfoList");
			if (jArray != null) {
				rerult.mTaskInfoList = new ArrayList<TaskInfo>();
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject jInfo = jArray.getJSONObject(i);
					TaskInfo info = TaskInfo.parseJsonTaskInfo(jInfo);		
					
					rerult.mTaskInfoList.add(info);					
				}
			}
		
			return rerult;
		}
		
		/**
		 * Only rtn, msg and mTaskInfoList are set; the string fields stay null here, whereas a
		 * parse that lacked them leaves empty strings.
		 */
		public static TaskListQuerryRerult getParseJsonErrRerult() {
			TaskListQuerryRerult rerult = new TaskListQuerryRerult();
			rerult.rtn = -1;
			rerult.msg = "数据解析失败";
			rerult.mTaskInfoList = null;
			
			return rerult;
		}	
	}
	
	public static class TaskListQuerryParam {
		public int mUserId;
		public String mDeviceType;
		public String mPeerId;
		public String mImei;
		public int mListOffset;
		public int mListCount;
		
		/**
		 * Values are appended unencoded, and a null String field is appended as the text null. For
		 * example, userId 5, deviceType 2, offset 0 and count 20 give
		 * ?userId=5&deviceType=2&peerId=…&imei=…&listOffset=0&listCnt=20 before signing.
		 */
		public static String convertTaskListQuerryParamToUrl(String queryUrl, TaskListQuerryParam param) {
			StringBuffer urlbff = new StringBuffer();
			
			urlbff.append(queryUrl).append("?");
			
			urlbff.append("userId=").append(param.mUserId);
			urlbff.append("&deviceType=").append(param.mDeviceType);
			urlbff.append("&peerId=").append(param.mPeerId);
			urlbff.append("&imei=").append(param.mImei);
			urlbff.append("&listOffset=").append(param.mListOffset);
			urlbff.append("&listCnt=").append(param.mListCount);
			
			String url = SignUtil.signUrl(urlbff.toString());
			
			XLLog.log(TAG, String.format("convertBTSubTaskListQuerryParamToUrl, url = %s", url));
			
			return url;
		}
	
	}
	
	public interface OnQuerryTaskListResponseListener {
		public void OnResponse(int requestID, int responseCode, TaskListQuerryRerult rerult);
	}
	
}
