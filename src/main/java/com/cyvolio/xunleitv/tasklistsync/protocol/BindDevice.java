/*
 * Sends a signed HTTP request that binds a device, then hands the caller a parsed rtn and msg
 * result. The constructor builds the full URL from DeviceBindParam at once, so changing that
 * object afterwards does not affect the request; execute then starts it. The HttpProtocol callback
 * cuts the JSON object out of the body, parses it into a DeviceBindRerult and passes it on. With a
 * listener set, the HTTP cache is cleared when the body cannot be parsed or rtn is nonzero, but
 * not for a non-200 reply.
 */
package com.cyvolio.xunleitv.tasklistsync.protocol;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.cyvolio.common.log.XLLog;
import com.cyvolio.xunleitv.http.protocol.HttpProtocol;
import com.cyvolio.xunleitv.http.util.DomainUtil;
import com.cyvolio.xunleitv.http.util.SignUtil;
import com.cyvolio.xunleitv.tasklistsync.test.TestUtil;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class BindDevice 
{
    private static final String TAG = "BindDevice";
    
    private static final boolean TEST_LOCAL = false;
    
    /**
     * Evaluated once at class load, from whatever main domain is set at that moment.
     */
    private static final String QUERY_URL = DomainUtil.getMainDomain() + "/bindDevice";
	
	public static class DeviceBindRerult
	{
		public int rtn;
		public String msg;
		
		/**
		 * Both rtn and msg are required; a missing one throws JSONException, which the response
		 * handler turns into the error result.
		 */
		public static DeviceBindRerult parseJsonBindDeviceRerult(JSONObject jObj) throws JSONException
		{
			DeviceBindRerult rerult = new DeviceBindRerult();
			
			rerult.rtn = jObj.getInt("rtn");
			rerult.msg = jObj.getString("msg");

			return rerult;	
		}	
		
		/**
		 * Reported for an unusable body; its rtn of -1 is what makes the handler's final check
		 * clear the cache after a parse exception.
		 */
		public static DeviceBindRerult getParseJsonErrRerult()
		{
			DeviceBindRerult rerult = new DeviceBindRerult();
			
			rerult.rtn = -1;
			rerult.msg = "数据解析失败";
			
			return rerult;	
		}
		
	}
	
	public static class DeviceBindParam
	{
		public int mUserId;
		public String mDeviceType;
		public String mDeviceName;
		public String mVersion;
		public String mPeerId;
		public String mImei;
		
		/**
		 * String values are URL-encoded (Uri.encode; null stays the text "null"), and the finished
		 * URL is signed by SignUtil.
		 */
		public static String convertDeviceBindParamToUrl(String queryUrl, DeviceBindParam info)
		{
			StringBuffer urlbff = new StringBuffer();
			
			urlbff.append(queryUrl).append("?");
			
			urlbff.append("userId=").append(info.mUserId);
			urlbff.append("&deviceType=").append(Uri.encode(info.mDeviceType));
			urlbff.append("&deviceName=").append(Uri.encode(info.mDeviceName));
			urlbff.append("&version=").append(Uri.encode(info.mVersion));
			urlbff.append("&peerId=").append(Uri.encode(info.mPeerId));
			urlbff.append("&imei=").append(Uri.encode(info.mImei));
			
			String url = SignUtil.signUrl(urlbff.toString());
			
			XLLog.log(TAG, String.format("convertDeviceBindParamToUrl, url = %s", url));
			
			return url;
		}
	}
	
	
	public interface OnBindDeviceResponseListener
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
				DeviceBindRerult rerult);
	};
	
	    
	private DeviceBindParam mDeviceBindParam;
	
    private OnBindDeviceResponseListener mOnBindDeviceResponseListener;

    private HttpProtocol mHttpProtocol;

	private HttpProtocol.OnResponseListener mOnResponseListener = new HttpProtocol.OnResponseListener() {
		@Override
		public void OnResponse(int requestID, int responseCode,
				String responseContent) {
			XLLog.log(TAG, String.format("OnResponse, requestID = %d, responseCode = %d", requestID, responseCode));
			
			// With no listener the response is dropped and the cache is left untouched.
			if (mOnBindDeviceResponseListener == null) {
				XLLog.log(TAG, "OnResponse, listener is null!");
				return;
			}

			// Non-200 replies deliver a null result and keep the cache, so listeners must
			// null-check rerult.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				XLLog.log(TAG, "OnResponse, responseCode is not 200!");
				mOnBindDeviceResponseListener.OnResponse(requestID, responseCode, null);
				return;
			}

			// Keeps only the span from the first { to the last }, so text around the object, as in
			// x{"rtn":0}y, is ignored.
			int start = responseContent.indexOf("{");
			int end = responseContent.lastIndexOf("}");

			// No usable brace pair: report code -1 with the error result and clear the cache,
			// returning before the rtn check.
			if (start < 0 || end < 0 || start >= end) {
				XLLog.log(TAG, "OnResponse, invalid jason format!");
				mOnBindDeviceResponseListener.OnResponse(requestID, -1, DeviceBindRerult.getParseJsonErrRerult());
				mHttpProtocol.removeHttpCache();
				return;
			}

			DeviceBindRerult result;
			try 
			{
				// The end + 1 keeps the closing brace, since substring excludes its end index.
				String resultString = responseContent.substring(start, end + 1);
				JSONObject jo = new JSONObject(resultString);
				result = DeviceBindRerult.parseJsonBindDeviceRerult(jo);			
				XLLog.log(TAG, String.format("OnResponse, parse jason finish, rtn = %d", result.rtn));
				// A parsed reply is delivered with the real HTTP code even when rtn is nonzero.
				mOnBindDeviceResponseListener.OnResponse(requestID, responseCode, result);
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
				result = DeviceBindRerult.getParseJsonErrRerult();
				XLLog.log(TAG, "OnResponse, parse jason with exception!");
				// A parse exception is reported with code -1 in place of 200.
				mOnBindDeviceResponseListener.OnResponse(requestID, -1, result);
			}

			// Covers both a nonzero rtn from the server and the -1 set in the catch block.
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

				DeviceBindRerult rerult = TestUtil.getTestDeviceBindRerult();
				
				if (null != mOnBindDeviceResponseListener)
				{
					mOnBindDeviceResponseListener.OnResponse(8888, HttpURLConnection.HTTP_OK, rerult);
				}
			}
		};  
            
		Message msg = testHandler.obtainMessage();  
        msg.sendToTarget();            		
	
	}
	
	/**
	 * Only builds and signs the URL and wires the listener; nothing is sent until execute.
	 */
	public BindDevice(DeviceBindParam info, OnBindDeviceResponseListener listener)
	{
		this.mDeviceBindParam = info;

		String url = DeviceBindParam.convertDeviceBindParamToUrl(QUERY_URL, this.mDeviceBindParam);

		this.mOnBindDeviceResponseListener = listener;
		
		this.mHttpProtocol = new HttpProtocol(url, mOnResponseListener, true);
	}
	
	public int execute()
	{		
		int requestID = mHttpProtocol.execute();
		XLLog.log(TAG, String.format(
				"execute, requestID = %s", requestID));
		return requestID;
	}
}
