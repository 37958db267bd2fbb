/*
 * Requests the category list. The constructor builds a signed query URL from the parameters and
 * hands it to HttpProtocol together with an internal listener, and execute starts the request and
 * returns its ID. The response is cut to its outermost JSON object and parsed into a
 * QueryClassifyResult, which is passed to the caller's listener. Every failure path reports a
 * result with rtn -1, and a result whose rtn is not 0 also removes the cached response for this
 * URL.
 */
package com.cyvolio.xunleitv.http.test;

import android.os.Handler;
import android.os.Message;

import com.cyvolio.common.config.AppConfig;
import com.cyvolio.common.config.DevConfig;
import com.cyvolio.common.log.XLLog;
import com.cyvolio.xunleitv.http.protocol.HttpProtocol;
import com.cyvolio.xunleitv.http.util.DomainUtil;
import com.cyvolio.xunleitv.http.util.JsonUtil;
import com.cyvolio.xunleitv.http.util.SignUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryClassify {
	final private static String TAG = "QueryClassify";
	final private static boolean TEST_LOCAL = false;
	final private static String QUERY_URL = DomainUtil.getMainDomain() + "/queryClassify";

	/**
	 * Kept so that error results can be built from the original parameters.
	 */
	QueryClassifyParam mParam;
	private HttpProtocol mHttpProtocol;
	private OnQueryClassifyResponseListener mOnQueryClassifyResponseListener;

	public QueryClassify(QueryClassifyParam param, OnQueryClassifyResponseListener listener) {
		mParam = param;
		String url = convertParamToUrl(param);

		mOnQueryClassifyResponseListener = listener;

		mHttpProtocol = new HttpProtocol(url, mOnResponseListener, true);
	}

	/**
	 * With local testing on, no request is made: the fixed ID 8888 is returned and a canned result
	 * is delivered later through testFlow.
	 */
	public int execute(){
		if (TEST_LOCAL) {
			testFlow();
			return 8888;
		}

		int requestID = mHttpProtocol.execute();
		XLLog.log(TAG, String.format("execute, requestID = %s", requestID));
		return requestID;
	}

	/**
	 * Defaults are read from the app and device config when each parameter object is created, not
	 * when the request runs.
	 */
	public static class QueryClassifyParam {
		public String from = "mobile";
		public String version = AppConfig.getVersion();
		public String peerid = DevConfig.getPeerId();
		public String channelId = AppConfig.getChannelId();
	}

	public static class QueryClassifyResult {
		public int rtn;
		public List<CategoryInfo> categoryInfoList = new ArrayList<CategoryInfo>();
		public CategoryInfo topCategoryInfo;
		public CategoryInfo specialCategoryInfo;
	}

	public interface OnQueryClassifyResponseListener {
		public void OnResponse(int requestID, int responseCode, QueryClassifyResult result);
	}

	private HttpProtocol.OnResponseListener mOnResponseListener = new HttpProtocol.OnResponseListener() {
		@Override
		public void OnResponse(int requestID, int responseCode, String responseContent) {
			XLLog.log(TAG, String.format("OnResponse, requestID = %d, responseCode = %d",
					requestID, responseCode));

			// With no listener the response is dropped without parsing, so a cached copy is kept
			// even if it is bad.
			if (mOnQueryClassifyResponseListener == null) {
				XLLog.log(TAG, "OnResponse, listener is null!");
				return;
			}

			// On a non-200 code the listener gets that code with an rtn -1 result, and the cache
			// is left alone.
			if (responseCode != 200) {
				XLLog.log(TAG, "OnResponse, responseCode is not 200!");

				mOnQueryClassifyResponseListener.OnResponse(requestID, responseCode,
						convertParamToErrorResult(mParam));
				return;
			}

			// Text outside the outermost braces is cut off; for example "cb({"rtn":0});" is parsed
			// as {"rtn":0}. A body with no braces goes to the invalid-format branch.
			int start = responseContent.indexOf("{");
			int end = responseContent.lastIndexOf("}");
			if (start >= 0 && end >= 0 && start < end) {
				QueryClassifyResult result;
				try {
					result = parseResultFromContent(responseContent.substring(start, end+1));
					XLLog.log(TAG, String.format("OnResponse, parse jason finish, rtn = %d", result.rtn));
					mOnQueryClassifyResponseListener.OnResponse(requestID, responseCode, result);
				} catch (JSONException e) {
					e.printStackTrace();
					result = convertParamToErrorResult(mParam);
					XLLog.log(TAG, "OnResponse, parse jason with exception!");
					// A parse error is reported with responseCode -1 instead of the HTTP code.
					mOnQueryClassifyResponseListener.OnResponse(requestID,
							-1,
							result);
				}

				// do not keep a cached response that failed
				if (result.rtn != 0) {
					// This also runs after a parse error, because the error result has rtn -1.
					mHttpProtocol.removeHttpCache();
				}
			} else {
				XLLog.log(TAG, "OnResponse, invalid jason format!");

				mOnQueryClassifyResponseListener.OnResponse(requestID,
						-1,
						convertParamToErrorResult(mParam));
				mHttpProtocol.removeHttpCache();
			}
		}
	};

	/**
	 * Values are added as-is. The complete query string, channelId included, goes through
	 * SignUtil.signUrl, and its return value is the request URL.
	 */
	private String convertParamToUrl(QueryClassifyParam param) {
		String url = QUERY_URL + "?";

		url += "from=" + param.from;
		url += "&version=" + param.version;
		url += "&peerid=" + param.peerid;
		url = SignUtil.signUrl(url + "&channelId=" + param.channelId);

		XLLog.log(TAG, String.format("convertParamToUrl, url = %s", url));
		return url;
	}

	private QueryClassifyResult parseResultFromContent(String content) throws JSONException {
		JSONObject jObj = new JSONObject(content);
		QueryClassifyResult result = new QueryClassifyResult();
		result.rtn = jObj.getInt("rtn");
		// A non-zero rtn returns at once with an empty list and no top or special category.
		if (result.rtn != 0) {
			XLLog.log(TAG, String.format("parseResultFromContent, parse jason, invalid rtn = %d", result.rtn));
			return result;
		}

		JSONObject jdata = jObj.getJSONObject("data");
		if (jdata == null) {
			XLLog.log(TAG, "parseResultFromContent, parse jason, data is null!");
			result.rtn = -1;
			return result;
		}

		// getJSONArray throws if the list is missing, which sends the response to the error path;
		// the top and special categories are optional and stay null when absent.
		JSONArray jArray = jdata.getJSONArray("categoryInfoList");
		if (jArray != null) {
			for (int i=0; i<jArray.length(); i++) {
				JSONObject jo = jArray.getJSONObject(i);
				CategoryInfo info = JsonUtil.parseJsonCategoryInfo(jo);
				result.categoryInfoList.add(info);
			}
		}

		JSONObject jTop = jdata.optJSONObject("topCategoryInfo");
		if (jTop != null) {
			CategoryInfo info = JsonUtil.parseJsonCategoryInfo(jTop);
			result.topCategoryInfo = info;
		}

		JSONObject jSpecial = jdata.optJSONObject("specialCategoryInfo");
		if (jSpecial != null) {
			CategoryInfo info = JsonUtil.parseJsonCategoryInfo(jSpecial);
			result.specialCategoryInfo = info;
		}

		XLLog.log(TAG, String.format("parseResultFromContent, parse jason success, rtn = %d", result.rtn));
		return result;
	}

	/**
	 * The parameter is not read: every error result is rtn -1 with an empty list and null
	 * categories.
	 */
	private QueryClassifyResult convertParamToErrorResult(QueryClassifyParam param) {
		QueryClassifyResult result = new QueryClassifyResult();
		result.rtn = -1;
		return result;
	}

	private void testFlow() {
		// The Handler uses the calling thread's Looper, so this needs a Looper thread, and the
		// listener runs after execute has returned, as with a real response.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				QueryClassifyResult result = new QueryClassifyResult();
				result.rtn = 0;
				result.categoryInfoList = TestProtocolUtil.makeCategoryInfoList();

				if (mOnQueryClassifyResponseListener != null) {
					mOnQueryClassifyResponseListener.OnResponse(8888, 200, result);
				}
			}
		};

		Message msg = handler.obtainMessage();
		msg.sendToTarget();
	}
}
