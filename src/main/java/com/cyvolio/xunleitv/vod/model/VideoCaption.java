package com.cyvolio.xunleitv.vod.model;

/**
 * One caption of a video: its display name, where it is downloaded from, and where the
 * downloaded file is kept once it has been loaded.
 */
public class VideoCaption {
	public String sname;
	public String surl;
	public String local_path;
	public boolean is_select = false;
}
