package com.cyvolio.downloadprovider.task.bt;

import android.os.Handler;

/**
 * A request to create a BT task from a .torrent file, handed to the engine's work thread.
 */
public class BtTaskInfo {
	public String mTorrentPath;
	public String mFileName;
	public String mCookie;
	public int[] mFileSelected; // 要下载的文件序号
	public boolean mIsManualStart;
	public Handler mListener;
}
