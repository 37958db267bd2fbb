/*
 * Binds a device to the push service. The constructor builds a signed GET URL from a
 * PushDeviceBindParam and wraps it in an HttpProtocol, and execute sends the request. The inner
 * response listener takes the text from the first '{' to the last '}', parses it into a
 * PushDeviceBindRerult and hands it to the caller's listener, reporting -1 with an error result
 * when the JSON is malformed. removeHttpCache is called when the JSON is bad or rtn is nonzero,
 * but not on a non-200 status.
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

public class BindPushDevice {
	private static final String TAG = "BindDevice";
	/**
	 * Constant false, so the constructor creates an HttpProtocol and execute sends a real request;
	 * when true, both skip the network and testFlow delivers a canned result under request id
	 * 8888.
	 */
	private static final boolean TEST_LOCAL = false;
	private static final String QUERY_URL = "http://10.10.27.8/bindDevice";

	public interface OnBindPushDeviceResponseListener {
		/**
		 * 输入参数：requestId 请求时返回的id
		 * responseCode 200，http response 成功；-1，返回数据解析失败；
		 * 其他，http response 失败
		 * result 在responseCode不是200时为null
		 * */
		void OnResponse(int requestId, int responseCode,
				PushDeviceBindRerult result);
	}

	private PushDeviceBindParam mPushDeviceBindParam = null;
	private OnBindPushDeviceResponseListener mOnBindPushDeviceResponseListener = null;
	/**
	 * Stays null when TEST_LOCAL is true; the response listener calls removeHttpCache on it after
	 * a malformed or rejected reply.
	 */
	private HttpProtocol mHttpProtocol = null;

	/**
	 * Unless the caller's listener is null, each reply gets one of three codes: the HTTP status
	 * with a null result when it is not 200, -1 with the error result when no JSON object can be
	 * parsed, or 200 with the parsed result.
	 */
	private HttpProtocol.OnResponseListener mOnResponseListener = new HttpProtocol.OnResponseListener() {
		@Override
		public void OnResponse(int requestID, int responseCode, String response) {
			XLLog.log(TAG, String.format(
					"OnResponse, requestID = %d, responseCode = %d", requestID,
					responseCode));
			if (null == mOnBindPushDeviceResponseListener)
				XLLog.log(TAG, "OnResponse, listener is null!");
			else if (responseCode != HttpURLConnection.HTTP_OK) {
				XLLog.log(TAG, "OnResponse, responseCode is not 200!");
				mOnBindPushDeviceResponseListener.OnResponse(requestID,
						responseCode, null);
			} else {
				// Text around the JSON object is dropped: for the body cb({"rtn":0}), start is 3
				// and end is 11, so substring(3, 12) yields {"rtn":0}.
				int start = response.indexOf("{");
				int end = response.lastIndexOf("}");
				// This also rejects a body such as }{, where start 1 comes after end 0.
				if (start < 0 || end < 0 || start >= end) {
					XLLog.log(TAG, "OnResponse, invalid jason format!");
					mOnBindPushDeviceResponseListener.OnResponse(requestID, -1,
							PushDeviceBindRerult.getParseJsonErrRerult());// 格式错误，将错误码以-1透传出去
					mHttpProtocol.removeHttpCache();
				} else {
					PushDeviceBindRerult result;
					try {
						String resultStr = response.substring(start, end + 1);
						JSONObject jObj = new JSONObject(resultStr);
						result = PushDeviceBindRerult
								.parseJsonBindDeviceRerult(jObj);
						XLLog.log(TAG,
								String.format(
										"OnResponse, parse jason finish, rtn = %d",
										result.rtn));
						mOnBindPushDeviceResponseListener.OnResponse(
								requestID, responseCode, result); // 只有返回的解析没有出现异常，才能具体返回被访问方真正的响应码
					} catch (JSONException e) {
						e.printStackTrace();
						result = PushDeviceBindRerult.getParseJsonErrRerult();
						XLLog.log(TAG,
								"OnResponse, parse jason with exception!");
						mOnBindPushDeviceResponseListener.OnResponse(
								requestID, -1, result);// 解析过程中出现了异常，将错误码以-1透传出去
					}
					// Both the success branch and the exception branch reach this check, and after
					// an exception rtn is -1, so the cache is then always removed.
					if (result.rtn != 0)// 只有返回值非0时，才删除http缓存
						mHttpProtocol.removeHttpCache();
				}
			}
		}
	};

	/**
	 * The URL is built once here from the param's current fields, so they must be set before
	 * construction and later edits never reach the request; a null param fails as soon as its
	 * fields are read.
	 */
	public BindPushDevice(PushDeviceBindParam pushDeviceBindParam,
			OnBindPushDeviceResponseListener listener) {
		mPushDeviceBindParam = pushDeviceBindParam;
		String url = PushDeviceBindParam.convertPushDeviceBindParamToUrl(QUERY_URL,
										mPushDeviceBindParam);
		mOnBindPushDeviceResponseListener = listener;
		
		if (TEST_LOCAL) {
			testFlow();
		} else {
			mHttpProtocol = new HttpProtocol(url, mOnResponseListener, true);
		}
	}

	/**
	 * Returns the id from HttpProtocol.execute, or 8888 in test mode, which is the same id
	 * testFlow reports.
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
	 * 1.手机绑定 http://ip:host/bindDevice?productId=70001 &deviceType=IOS//Android
	 * &deviceName=iphone5s//某手机型号
	 * &version=1.0.0//客户端版本号&peerId=“1A2BC”&imei=“XXX”<p/>
	 * 注：deviceType设备平台类型包括Android和IOS两种类型，deviceName设备型号，
	 * 要求同样是一个设备内型号一致与Android\IOS一致 version是客户端程序版本号
	 * peerId是对等节点ID
	 * imei是手机设备唯一标识
	 */
	public static class PushDeviceBindParam {
		public int mProductId = 0; //产品ID
		public String mDeviceType = null; //设备类型
		public String mDeviceName = null; //设备名称
		public String mVersion = null; //客户端版本号
		public String mPeerId = null; //对等节点ID
		public String mImei = null; //手机设备唯一标识

		public static String convertPushDeviceBindParamToUrl(String queryUrl,
				PushDeviceBindParam pushDeviceBindParam) {
			// String values are URL-encoded (Uri.encode); a null field is sent as the text "null".
			StringBuffer urlbff = new StringBuffer();
			urlbff.append(queryUrl).append("?");
			urlbff.append("productId=").append(pushDeviceBindParam.mProductId);
			urlbff.append("&deviceType=").append(
					Uri.encode(pushDeviceBindParam.mDeviceType));
			urlbff.append("&deviceName=").append(
					Uri.encode(pushDeviceBindParam.mDeviceName));
			urlbff.append("&version=").append(Uri.encode(pushDeviceBindParam.mVersion));
			urlbff.append("&peerId=").append(Uri.encode(pushDeviceBindParam.mPeerId));
			urlbff.append("&imei=").append(Uri.encode(pushDeviceBindParam.mImei));
			String url = SignUtil.signUrl(urlbff.toString()); // 每条url都需要签名一下
			XLLog.log(TAG,
					String.format("convertPushDeviceBindParamToUrl, url = %s",
							url));
			return url;
		}
	}

	/**
	 * 1.手机绑定，解析服务器返回的json数据<p/>
	 * 注:服务器返回的数据
	 * rtn:错误码，0成功，其它失败，msg:错误信息说明，verifyCode:验证码
	 */
	public static class PushDeviceBindRerult {
		public int rtn; //错误码，0成功，其它失败
		public String msg; //错误信息说明
		public String verifyCode; //验证码

		/**
		 * A missing rtn, msg or verifyCode throws JSONException, which the response listener
		 * reports as code -1.
		 */
		public static PushDeviceBindRerult parseJsonBindDeviceRerult(
				JSONObject jObj) throws JSONException {
			PushDeviceBindRerult rerult = new PushDeviceBindRerult();
			rerult.rtn = jObj.getInt("rtn");
			rerult.msg = jObj.getString("msg");
			rerult.verifyCode = jObj.getString("verifyCode");

			return rerult;
		}

		/**
		 * verifyCode is left null, and rtn -1 is nonzero, so the listener's rtn check removes the
		 * HTTP cache.
		 */
		public static PushDeviceBindRerult getParseJsonErrRerult() {
			PushDeviceBindRerult rerult = new PushDeviceBindRerult();
			rerult.rtn = -1;
			rerult.msg = "数据解析失败";
			return rerult;
		}
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread running the constructor, so the
	 * canned result arrives with code 200 in a later message on that thread, after the constructor
	 * has returned.
	 */
	@SuppressLint("HandlerLeak")
	private void testFlow() {
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				PushDeviceBindRerult result = TestUtil.getTestPushDeviceBindRerult();
				if (null != mOnBindPushDeviceResponseListener) {
					mOnBindPushDeviceResponseListener.OnResponse(8888, 200,
							result);
				}
			}
		};
		Message msg = handler.obtainMessage();
		msg.sendToTarget();
	}
}
