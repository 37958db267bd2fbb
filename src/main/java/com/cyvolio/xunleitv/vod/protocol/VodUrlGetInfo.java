/*
 * Carries the playable stream URLs of one video in four quality variants, each with a byte size
 * and a subtitle flag, together with the source file's url, cid, gcid, size, name and download
 * flag.
 */
package com.cyvolio.xunleitv.vod.protocol;

public class VodUrlGetInfo {
	/**
	 * Width and height start as the Constant screen size at the moment the object is created, so a
	 * new instance needs no further setup for them.
	 */
	public int device_width = Constant.SCREEN_WIDTH;
	public int device_heigh = Constant.SCREEN_HEIGHT;
	public int file_type = 1;
	public String normal_vod_url;
	public String fluency1_vod_url;
	public String fluency2_vod_url;
	public String high_vod_url;
	
	public long normal_size;
	public long fluency1_size;
	public long fluency2_size;
	public long high_size;
	
	public boolean fluency1_has_subtitle = false;
	public boolean fluency2_has_subtitle = false;
	public boolean normal_has_subtitle = false;
	public boolean high_has_subtitle = false;
	
	//原始资源url
	public String orin_url;
	
	public String cid;
	public String gcid;
	public long file_size;
	
	public String file_name;
	//是否下载
	public int is_down;
	@Override
	public String toString() {
		// Only the normal and high variants appear in the text; the two fluency variants and all
		// subtitle flags are left out.
		StringBuffer sb = new StringBuffer();
		sb.append(" normal_vod_url = " + normal_vod_url);
		sb.append(" normal_size = " + normal_size);
		sb.append(" high_vod_url = " + high_vod_url);
		sb.append(" high_size = " + high_size);
		sb.append(" orin_url = " + orin_url);
		sb.append(" cid = " + cid);
		sb.append(" gcid = " + gcid);
		sb.append(" file_size = " + file_size);
		sb.append(" file_name = " + file_name);
		sb.append(" is_down = " + is_down);
		return sb.toString();
	}
}
