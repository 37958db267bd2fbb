/*
 * One cloud-play record, either an ordinary task or a task with sub-tasks, filled from server data
 * or built locally from a URL. Identity rests on url_hash together with folder_id. hashCode uses
 * url_hash alone, while equals also requires the same folder_id, so the same item in two folders
 * is unequal but lands in the same hash bucket. The serialVersionUID is fixed.
 */
package com.cyvolio.xunleitv.vod.protocol;

import android.net.Uri;

import java.io.Serializable;

public class VodInfo implements Serializable
{
	public static int VOD_TASK_NORMAL = 1;
	public static int VOD_TASK_FOLDER = 2;
	public int task_type;		//应用类类型 1.无子任务项的bt或者普通任务， 2. 有子任务的任务
	public String url = "null";
	public long folder_id;		//应用库的ID号
	private static final long serialVersionUID = 7034616534887489686L;
	public static final String DEFAULT_ERROR_URLHASH = "null";
	/**
	 * PTIME_NONE equals last_play_time's default of -1.
	 */
	public static final int PTIME_NONE = -1;
	public static final int PTIME_FAIL = -2;
	public String url_hash = DEFAULT_ERROR_URLHASH;
	public String file_name;
	public String bt_file_name = null;
	public int sub_bt_index = -100;
	public String cid;		//要么是BT种子，要么是普通任务
	public String gcid;
	public long file_size;
	public String createtime;
	public String playtime;
	
	public int last_play_time = -1;	//上次播放进度，时间，单位为秒
	
	/**
	 *  服务器返回字段 <br/>
	 * 1: 时间，25m51/47m59	 <br/>
	 * 2：时间，playtime_dis + “（进度百分比）”	 <br/>
	 */
	public int playtime_flag = 0;
	/** durantion 是上次播放总时长 */
	public long duration;
	public String playtime_dis;
	public boolean is_selected = false;
	public boolean is_bt = false;
	public String info_hash;
	public String src_url;
	
	public VodInfo()
	{
	
	}
	
	public VodInfo(String url, String file_name)
	{
		this.url = url;
		this.file_name = file_name;
		// Only this constructor copies url into src_url; the five-argument constructor leaves
		// src_url null.
		this.src_url = url;
	}
	
	public VodInfo(String url, String file_name, String cid, String gcid, long file_size)
	{
		this.url = url;
		// The name is stored percent-encoded, so "a b.mkv" becomes "a%20b.mkv"; the two-argument
		// constructor stores the name as given.
		this.file_name = Uri.encode(file_name);
		this.cid = cid;
		this.gcid = gcid;
		this.file_size = file_size;
	}
	
    @Override
    public String toString()
    {
        StringBuffer sbBuffer = new StringBuffer();
        
        sbBuffer.append(" task_type=").append(this.task_type).append("\t");
        sbBuffer.append(" url=").append(this.url).append("\t");
        sbBuffer.append(" src_url=").append(this.src_url).append("\t");
        sbBuffer.append(" url_hash=").append(this.url_hash).append("\t");
        sbBuffer.append(" file_name=").append(this.file_name).append("\t");
        sbBuffer.append(" cid=").append(this.cid).append("\t");
        sbBuffer.append(" gcid=").append(this.gcid).append("\t");
        sbBuffer.append(" file_size=").append(this.file_size).append("\t");
        
        return sbBuffer.toString();
    }
	
	@Override
	public boolean equals(Object obj)
	{
		if(obj instanceof VodInfo)
		{
			if(this == obj)
			{
				return true;
			}
			
			// Compares the hash codes of url_hash, not the strings; two records never given a
			// url_hash, both with folder_id 0, are therefore equal.
			if(hashCode() == obj.hashCode() && folder_id == ((VodInfo)obj).folder_id)
			{
				return true;
			}
			return false;
		}
		else
		{
			return false;	
		}
	}

	/**
	 * A record whose url_hash was never set hashes as DEFAULT_ERROR_URLHASH.
	 */
	@Override
	public int hashCode()
	{
		return url_hash.hashCode();
	}

}
