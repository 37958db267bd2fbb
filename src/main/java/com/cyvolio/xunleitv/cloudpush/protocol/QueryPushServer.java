/*
 * Asks the push service for a server address. The constructor turns a QueryPushServerParam into a
 * signed query URL held by an HttpProtocol, and execute starts the request and returns its id. The
 * inner response listener cuts the body down to its outermost braces, parses rtn, msg and
 * serverAddr, and passes a QueryPushServerRerult to the caller's listener with code 200, or -1
 * with an error result if parsing fails. A malformed reply or a nonzero rtn leads to
 * removeHttpCache; a non-200 status is passed through with a null result and leaves the cache
 * alone.
 */
package com.cyvolio.xunleitv.cloudpush.protocol;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.cyvolio.common.log.XLLog;
import com.cyvolio.xunleitv.http.protocol.HttpProtocol;
import com.cyvolio.xunleitv.http.util.SignUtil;
import com.cyvolio.xunleitv.tasklistsync.test.TestUtil;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryPushServer {
	private static final String TAG = "QueryPushServer";
	/**
	 * Constant false, so a real HttpProtocol is used; when true, the constructor calls testFlow
	 * instead and execute returns 8888 without touching mHttpProtocol.
	 */
	private static final boolean TEST_LOCAL = false;
	private static final String QUERY_URL = "http://10.10.39.3:8081/queryPushServer";
	
	public interface OnQueryPushServerResponseListener {
		/**
		 * 输入参数：requestId 请求时返回的id
		 * responseCode 200，http response 成功；-1，返回数据解析失败；
		 * 其他，http response 失败
		 * result 在responseCode不是200时为null
		 * */
		void OnResponse(int requestId, int responseCode,
				QueryPushServerRerult result);
	}
	
	private QueryPushServerParam mQueryPushServerParam = null;
	private OnQueryPushServerResponseListener mOnQueryPushServerResponseListener = null;
	/**
	 * Null in test mode; the response listener uses it only to call removeHttpCache.
	 */
	private HttpProtocol mHttpProtocol = null;

	/**
	 * Nothing is reported and no cache is removed when the caller's listener is null.
	 */
	private HttpProtocol.OnResponseListener mOnResponseListener = new HttpProtocol.OnResponseListener() {
		@Override
		public void OnResponse(int requestID, int responseCode, String response) {
			XLLog.log(TAG, String.format(
					"OnResponse, requestID = %d, responseCode = %d", requestID,
					responseCode));
			if (null == mOnQueryPushServerResponseListener)
				XLLog.log(TAG, "OnResponse, listener is null!");
			else if (responseCode != HttpURLConnection.HTTP_OK) {
				XLLog.log(TAG, "OnResponse, responseCode is not 200!");
				mOnQueryPushServerResponseListener.OnResponse(requestID,
						responseCode,
						null);
			} else {
				// For a body such as x{"rtn":1}y, start is 1 and end is 9, so substring(1, 10)
				// gives {"rtn":1} and the stray x and y are ignored.
				int start = response.indexOf("{");
				int end = response.lastIndexOf("}");
				// A negative index means a brace is missing, and start >= end covers bodies such
				// as }{ where the closing brace comes first.
				if (start < 0 || end < 0 || start >= end) {
					XLLog.log(TAG, "OnResponse, invalid jason format!");
					mOnQueryPushServerResponseListener.OnResponse(requestID, -1,
							QueryPushServerRerult.getParseJsonErrRerult());// 格式错误，将错误码以-1透传出去
					mHttpProtocol.removeHttpCache();
				} else {
					QueryPushServerRerult result;
					try {
						String resultStr = response.substring(start, end + 1);
						JSONObject jObj = new JSONObject(resultStr);
						// This throws if "rtn", "msg" or "serverAddr" is absent.
						result = QueryPushServerRerult
								.parseJsonQueryPushServerRerult(jObj);
						XLLog.log(TAG,
								String.format(
										"OnResponse, parse jason finish, rtn = %d",
										result.rtn));
						mOnQueryPushServerResponseListener.OnResponse(
								requestID, responseCode, result); // 只有返回的解析没有出现异常，才能具体返回被访问方真正的响应码
					} catch (JSONException e) {
						e.printStackTrace();
						result = QueryPushServerRerult.getParseJsonErrRerult();
						XLLog.log(TAG,
								"OnResponse, parse jason with exception!");
						mOnQueryPushServerResponseListener.OnResponse(
								requestID, -1, result);// 解析过程中出现了异常，将错误码以-1透传出去
					}
					// After a caught exception, result holds the error result with rtn -1, so this
					// check also removes the cache in that case.
					if (result.rtn != 0)// 只有返回值非0时，才删除http缓存
						mHttpProtocol.removeHttpCache();
				}
			}
		}
	};
	
	/**
	 * The param must be non-null and fully filled in first, because its fields are read into the
	 * URL right here and never read again.
	 */
	public QueryPushServer(QueryPushServerParam queryPushServerParam,
			OnQueryPushServerResponseListener listener) {
		mQueryPushServerParam = queryPushServerParam;
		String url = QueryPushServerParam.convertQueryPushServerParamToUrl(QUERY_URL,
										mQueryPushServerParam);
		mOnQueryPushServerResponseListener = listener;
		
		if (TEST_LOCAL) {
			testFlow();
		} else {
			mHttpProtocol = new HttpProtocol(url, mOnResponseListener, true);
		}
	}
	
	/**
	 * In normal mode it relies on the HttpProtocol created by the constructor; in test mode it
	 * returns 8888, the id testFlow also reports.
	 */
	public int execute() {
		int requestId;
		if (TEST_LOCAL) {
			requestId = 8888;
		} else {
			requestId = mHttpProtocol.execute();
		}
		XLLog.log(TAG, String.format("execute, requestID = %s", requestId));
		return requestId;
	}
	
	/**
	 * 2.查询server<p/>
	 * http://ip:host/queryPushServer
	 * ?productId=70001&deviceType=IOS//Android&deviceName=XXX&version=
	 * 1.0.0&peerId
	 * =“1A2BC”&imei=“XXX”<p/>
	 * 返回message队列服务器地址 
	 * { rtn:错误码,0成功, msg:错误信息说明, serverAddr:服务器地址}
	 */
	public static class QueryPushServerParam {
		public int mProductId = 0; //产品ID
		public String mDeviceType = null; //设备类型
		public String mDeviceName = null; //设备名称
		public String mVersion = null; //客户端版本号
		public String mPeerId = null; //对等节点ID
		public String mImei = null; //手机设备唯一标识

		public static String convertQueryPushServerParamToUrl(String queryUrl,
				QueryPushServerParam queryPushServerParam) {
			// String values are URL-encoded (Uri.encode), and null fields become the text "null".
			StringBuffer urlbff = new StringBuffer();
			urlbff.append(queryUrl).append("?");
			urlbff.append("productId=").append(queryPushServerParam.mProductId);
			urlbff.append("&deviceType=").append(
					Uri.encode(queryPushServerParam.mDeviceType));
			urlbff.append("&deviceName=").append(
					Uri.encode(queryPushServerParam.mDeviceName));
			urlbff.append("&version=").append(Uri.encode(queryPushServerParam.mVersion));
			urlbff.append("&peerId=").append(Uri.encode(queryPushServerParam.mPeerId));
			urlbff.append("&imei=").append(Uri.encode(queryPushServerParam.mImei));
			// signUrl receives the complete query string, after every parameter has been appended.
			String url = SignUtil.signUrl(urlbff.toString());// 每条url都需要签名一下
			XLLog.log(TAG,
					String.format("convertQueryPushServerParamToUrl, url = %s",
							url));
			return url;
		}
	}

	/**
	 * 2.查询server，解析服务器返回的json数据<p/>
	 * 注：返回message队列服务器地址
	 * rtn:错误码，0成功，其它失败，msg:错误信息说明，serverAddr:服务器地址
	 */
	public static class QueryPushServerRerult {
		public int rtn; //错误码，0成功，其它失败
		public String msg; //错误信息说明
		public String serverAddr; // IP地址
		
		/**
		 * serverAddr is kept as the raw string from the reply; no host or port is split out.
		 */
		public static QueryPushServerRerult parseJsonQueryPushServerRerult(
				JSONObject jObj) throws JSONException {
			QueryPushServerRerult rerult = new QueryPushServerRerult();
			rerult.rtn = jObj.getInt("rtn");
			rerult.msg = jObj.getString("msg");
			rerult.serverAddr = jObj.getString("serverAddr");
			
			return rerult;
		}
		
		/**
		 * serverAddr stays null here, so listeners must not use it when rtn is -1.
		 */
		public static QueryPushServerRerult getParseJsonErrRerult() {
			QueryPushServerRerult rerult = new QueryPushServerRerult();
			rerult.rtn = -1;
			rerult.msg = "数据解析失败";
			return rerult;
		}
	}
	
	/**
	 * The Handler is created on the constructing thread's Looper, so the listener is called from a
	 * later message on that thread with code 200 and TestUtil's result, whether or not execute is
	 * called.
	 */
	@SuppressLint("HandlerLeak")
	private void testFlow() {
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				QueryPushServerRerult result =
						TestUtil.getTestQueryPushServerRerult();
				if (null != mOnQueryPushServerResponseListener) {
					mOnQueryPushServerResponseListener.OnResponse(8888, 200,
							result);
				}
			}
		};
		Message msg = handler.obtainMessage();
		msg.sendToTarget();
	}
}
