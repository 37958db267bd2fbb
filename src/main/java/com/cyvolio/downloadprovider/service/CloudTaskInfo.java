/*
 * Serializable record of one cloud task, holding both local ids and an LX task id in public
 * mutable fields, with no logic besides toString. The static ints are message and error codes kept
 * in separate numeric ranges, and the two nested classes give the local and LX state numberings.
 */
package com.cyvolio.downloadprovider.service;

import java.io.Serializable;

public class CloudTaskInfo implements Serializable {

	/**
	 * A fixed serialVersionUID keeps existing serialized forms readable when compatible fields are
	 * added.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Operation results come in success/failure pairs from 100 to 107, with 108 announcing a state
	 * change; none of these collide with the 6–11 or 10000–10006 codes below.
	 */
	public final static int ADD_TASK_SUCCESS = 100;
	public final static int ADD_TASK_FAILED = 101;
	public final static int GET_TASKINFO_SUCCESS = 102;
	public final static int GET_TASKINFO_FAILED = 103;
	public final static int PAUSE_TASK_SUCCESS = 104;
	public final static int PAUSE_TASK_FAILED = 105;
	public final static int RESUME_TASK_SUCCESS = 106;
	public final static int RESUME_TASK_FAILED = 107;
	/** 任务状态改变通知 **/
	public final static int TASK_STATE_CHANGED_NOTIFY = 108;

	public final static int SPACE_NOT_ENOUGH = 112;
	public final static int ACCELERATE_FAILED = 10;
	public final static int ACCELERATE_SUCCESS = 9;
	public final static int ACCELERATE_TASK = 11;
    public final static int DELETE_TASK = 7;
    public final static int DELETE_TASK_FAILED = 8;
	/**
	 * The 10000–10006 block holds the update and LX-task message codes, apart from the small codes
	 * 6–11.
	 */
	public final static int REDOWNLOAD_LX_TASK = 10002;
    /**全量更新**/
    public final static int UPDATE_ALL_TASK = 10000;
    /**单个任务更新**/
    public final static int UPDATE_SINGLE_TASK = 10001;
    public final static int UPDATE_ALL_OFFLINE_TASK = 10003;
    public final static int UPDATE_ALL_OFFLINE_FAIL = 10004;
    public final static int DELAY_OFFLINE_RET = 10005;
    public static final int UPDATE_BT_TASKINFO = 10006;
    /**
     * READY sits just below DELETE_TASK, and the small codes 6 to 11 are all distinct.
     */
    public final static int READY = 6;

	/* 使用加速道通信返回的错误码 */
	public final static int FILE_ALERADY_EXIST = 102416;
	/**
	 * These error codes form their own set (102409–102434, 1928, 13, 3173), separate from the
	 * message codes above; 13 is the POSIX EACCES value.
	 */
	public final static int TASK_ALREADY_EXIST = 102409;
	public final static int INVALID_TASK_ID = 102434;
	//不支持添加4G以上文件
	public final static int ERROR_DO_NOT_SUPPORT_FILE_BIGGER_THAN_4G = 1928;
	public final static int EACCES_PERMISSION_DENIED = 13;
	public final static int INSUFFICIENT_DISK_SPACE = 3173; // 同步状态主动提交时为空间不足，异步下载中为磁盘满，
    public final static String FLAGE_BIAN_XIA_BIAN_BO_YES = "1";
    public final static String FLAGE_BIAN_XIA_BIAN_BO_NO = "0";//不支持边下边播
    public boolean mIsVod;
    public boolean isSelected = false;
    public boolean shakestatus = false;
    public int mTaskId;
    public int mRowId;
    public long mLxTaskId;
    /**
     * -1 is the starting value and differs from every ACCELERATE_* code (9–11).
     */
    public int accelerateStatus = -1;
    public int mTaskState;
    public String mFileName;
    public long downloadedSize;
    public long fileSize;
    public int mDownloadSpeed;
    public int mDownloadSpeedFromLX;
    public int taskFinishTime;
    public boolean mIsOperating;
    public String mUrl;
    /**
     * New objects start as "0", so play-while-downloading counts as unsupported until flage is set
     * to "1".
     */
    public String flage = FLAGE_BIAN_XIA_BIAN_BO_NO;
    public String cid;
    public String gcid;
    public int progress;
    public String cookie;
    public boolean isFromLX;
    public String orinUrl;
    
    public boolean isAccelerated;
    public int task_type = 0;
    public String file_suffix;
    public int sub_file_num;   
    public String setction;
    public int live_time;
    
    public int failedCode;
    
    public boolean isOpenFile;
    
    public String mfilePath;
    
    public String o_gcid;
    
    public int from;
    /**
     * Local states run 0 to 5 in sequence, so they are compared one value at a time and cannot be
     * OR-ed together.
     */
    public static class LOCAL_STATE{
    	//等待
    	public final static int WAITING = 0;
    	//运行
    	public final static int RUNNING = 1;
    	//暂停
    	public final static int PAUSED = 2;
    	//完成
    	public final static int SUCCESS = 3;
    	//失败
    	public final static int FAILED = 4;
    	//删除
    	public final static int DELETED = 5;    	
    }
    
    /**
     * LX states are distinct powers of two from 1 to 64, so a set of them fits in one int mask.
     * The two numberings do not match: 1 is RUNNING locally but LX_WAITING here.
     */
    public static class LX_STATE{
    	//等待
    	public final static int LX_WAITING = 1;
    	//运行
    	public final static int LX_RUNNING = 2;
    	//暂停
    	public final static int LX_PAUSED = 4;
    	//完成
    	public final static int LX_SUCCESS = 8;
    	//失败
    	public final static int LX_FAILED = 16;
    	//过期
    	public final static int LX_OVER_DUE = 32;
    	//删除
    	public final static int LX_DELETED = 64;
    }

	/**
	 * Builds a one-line dump for logs, labelled "TaskInfo [". It covers every instance field
	 * except taskFinishTime and setction, and prints null strings as "null".
	 */
	public String toString() {
		return "TaskInfo [isSelected=" + isSelected + ", shakestatus="
				+ shakestatus + ", mTaskId=" + mTaskId + ", mRowId=" + mRowId
				+ ", mLxTaskId=" + mLxTaskId + ", accelerateStatus="
				+ accelerateStatus + ", mTaskState=" + mTaskState
				+ ", mFileName=" + mFileName + ", downloadedSize="
				+ downloadedSize + ", fileSize=" + fileSize
				+ ", mDownloadSpeed=" + mDownloadSpeed
				+ ", mDownloadSpeedFromLX=" + mDownloadSpeedFromLX
				+ ", mIsOperating=" + mIsOperating + ", mUrl=" + mUrl
				+ ", orinUrl=" + orinUrl + ", flage=" + flage + ", cid=" + cid
				+ ", gcid=" + gcid + ", progress=" + progress + ", cookie="
				+ cookie + ", isFromLX=" + isFromLX + ", isAccelerated="
				+ isAccelerated + ", task_type=" + task_type + ", file_suffix="
				+ file_suffix + ", sub_file_num=" + sub_file_num
				+ ", live_time=" + live_time + ", failedCode=" + failedCode
				+ ", isOpenFile=" + isOpenFile + ", mfilePath=" + mfilePath
				+ ", o_gcid=" + o_gcid + ", from=" + from + ", mIsVod="
				+ mIsVod + "]";
	}
}
