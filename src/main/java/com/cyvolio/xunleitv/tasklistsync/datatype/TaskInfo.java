/*
 * Holds one task and parses it from JSON, where taskId, taskType, name, url, size, createTime, cid
 * and gcid are required and a missing one throws JSONException. The optional btSubTaskInfoList
 * array is parsed entry by entry through BTSubTaskInfo, and toString prints every field followed
 * by each sub-entry's own text.
 */
package com.cyvolio.xunleitv.tasklistsync.datatype;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskInfo {

	public int mTaskId;

	public String mTaskType;

	public String mFileName;

	public String mUrl;

	public long mFileSize;

	public long mCreateTime;

	public String mCid;

	public String mGcid;

	public List<BTSubTaskInfo> mBTSubTaskList;

	public String toString() {
		StringBuffer str = new StringBuffer();

		str.append("{").append("\n");

		str.append("\"taskId\":\"").append(mTaskId).append("\"").append(",\n");

		str.append("\"taskType\":\"").append(mTaskType).append("\"").append(
				",\n");

		str.append("\"name\":\"").append(mFileName).append("\"").append(",\n");

		str.append("\"url\":\"").append(mUrl).append("\"").append(",\n");

		str.append("\"size\":\"").append(mFileSize).append("\"").append(",\n");

		str.append("\"createTime\":\"").append(mCreateTime).append("\"").append(
				",\n");

		str.append("\"cid\":\"").append(mCid).append("\"").append(",\n");
		str.append("\"gcid\":\"").append(mGcid).append("\"").append(",\n");

		str.append("\"btSubTaskInfoList\":").append(",\n");

		str.append("[").append("\n");

		if (null != mBTSubTaskList) {
			for (BTSubTaskInfo info : mBTSubTaskList) {
				str.append(info.toString());
			}
		} else {
			str.append("null\n");
		}

		str.append("]").append("\n");

		str.append("}");
		return str.toString();
	}

	public static TaskInfo parseJsonTaskInfo(JSONObject jObj)
			throws JSONException {
		TaskInfo info = new TaskInfo();

		info.mTaskId = jObj.getInt("taskId");
		info.mTaskType = jObj.getString("taskType");
		info.mFileName = jObj.getString("name");
		info.mUrl = jObj.getString("url");
		info.mFileSize = jObj.getLong("size");
		info.mCreateTime = jObj.getLong("createTime");

		info.mCid = jObj.getString("cid");
		info.mGcid = jObj.getString("gcid");

		// Without the array mBTSubTaskList stays null rather than empty, and toString then prints
		// null between the brackets.
		JSONArray jArray = jObj.optJSONArray("btSubTaskInfoList");
		if (null == jArray) {
			return info;
		}

		info.mBTSubTaskList = new ArrayList<BTSubTaskInfo>();

		// One non-object or incomplete entry throws and discards the whole task.
		for (int i = 0; i < jArray.length(); i++) {
			JSONObject jSubInfo = jArray.getJSONObject(i);

			// The sub-parser leaves mTaskId at 0, and nothing here copies this task's id into the
			// entries.
			BTSubTaskInfo subInfo = BTSubTaskInfo
					.parseJsonBTSubTaskInfo(jSubInfo);

			info.mBTSubTaskList.add(subInfo);
		}

		return info;
	}

}
