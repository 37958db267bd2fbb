/*
 * Turns one category JSON object into a CategoryInfo. It copies the category's title, icon and
 * query fields, then builds a SubCategoryInfo for each entry of its sub-category array, keeping
 * only entries whose top and special types pass the SubCategoryInfo checks.
 */
package com.cyvolio.xunleitv.http.util;

import com.cyvolio.common.log.XLLog;
import com.cyvolio.xunleitv.http.test.CategoryInfo;
import com.cyvolio.xunleitv.http.test.CategoryInfo.SubCategoryInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
	
	private static final String TAG = "ParseJsonUtil";
	
	public static final boolean ENABLE_DOUBLE_PATCH = true;

	public static CategoryInfo parseJsonCategoryInfo(JSONObject jObj) throws JSONException {
		CategoryInfo info = new CategoryInfo();
		// getString throws JSONException when title is missing, which fails the whole parse. The
		// optString fields fall back to empty strings instead.
		info.title = jObj.getString("title");
		info.iconUrl = jObj.optString("iconUrl");
		info.queryUrl = jObj.optString("queryUrl");
		JSONArray jArray = jObj.getJSONArray("subCategoryInfoList");
		if (jArray != null) {
			int size = jArray.length();
			for (int i = 0; i < size; i++) {
				JSONObject jSubInfo = jArray.getJSONObject(i);
				SubCategoryInfo subInfo = new SubCategoryInfo();
				subInfo.title = jSubInfo.getString("title");
				subInfo.iconUrl = jSubInfo.optString("iconUrl");
				subInfo.queryUrl = jSubInfo.optString("queryUrl");
				subInfo.topType = jSubInfo.optString("topType");
				subInfo.topParam = jSubInfo.optString("topParam");
				subInfo.specialType = jSubInfo.optString("specialType");
				subInfo.specialParam = jSubInfo.optString("specialParam");
				// Entries failing either check are logged and dropped, so the list can end up
				// shorter than the JSON array.
				if (subInfo.isTopTypeValid() && subInfo.isSpecialTypeValid() ) {
					info.subCategoryInfoList.add(subInfo);
				} else {
					XLLog.log(TAG, String.format("parseJsonCategoryInfo, find invalid type, topType = %s, specialType = %s",
							subInfo.topType, subInfo.specialType));
				}
			}
		}
			
		return info;
	}
}
