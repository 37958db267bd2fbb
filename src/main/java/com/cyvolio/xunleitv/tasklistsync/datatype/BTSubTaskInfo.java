/*
 * Holds one file entry of a BT task and parses it from a JSON object in which id, name, size,
 * selected, cid and gcid are all required, so a missing or mistyped key throws JSONException. The
 * JSON id fills mIndex, not mTaskId; the parser never sets mTaskId, and QuerryBTSubTaskList copies
 * its reply's task id in afterwards.
 */
package com.cyvolio.xunleitv.tasklistsync.datatype;

import org.json.JSONException;
import org.json.JSONObject;

public class BTSubTaskInfo 
{
	public int mTaskId;
	
	public int mIndex;

	public String mFileName;

	public long mFileSize;
	
	public boolean isSelected;
	
	public String mCid;
	
	public String mGcid;
	
	/**
	 * Writes each value inside quotes, even numbers and booleans.
	 */
	public String toString()
	{

		StringBuffer str = new StringBuffer();
		
		str.append("{").append("\n");
		
		str.append("\"id\":\"").append(mIndex).append("\"").append(",\n");
		
		str.append("\"name\":\"").append(mFileName).append("\"").append(",\n");
		
		str.append("\"size\":\"").append(mFileSize).append("\"").append(",\n");
		
		str.append("\"selected\":\"").append(isSelected).append("\"").append(",\n");
		
		str.append("\"cid\":\"").append(mCid).append("\"").append(",\n");
		
		str.append("\"gcid\":\"").append(mGcid).append("\"").append(",\n");
		
		str.append("}");
		return str.toString();
	}
	
	public static BTSubTaskInfo parseJsonBTSubTaskInfo(JSONObject jObj) throws JSONException
	{
		BTSubTaskInfo info = new BTSubTaskInfo();
		
		info.mIndex = jObj.getInt("id");
		info.mFileName = jObj.getString("name");
		info.mFileSize = jObj.getLong("size");
		info.isSelected = jObj.getBoolean("selected");
		
		info.mCid = jObj.getString("cid");
		info.mGcid = jObj.getString("gcid");
		
		return info;
	}
	
}
