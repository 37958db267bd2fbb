/*
 * Holds the live state of one download task as public and package fields that other service code
 * reads and writes, plus int and long codes for messages, task states, channel states and error
 * results. It also runs three small timers: a bad-network state machine driven by repeated
 * checkLinkedResRare calls, a CDN-query schedule kept in mNeedQueryCDNStartTime, and task-time
 * accounting that adds enterTaskTiming/exitTaskTiming intervals into the attached AdditionInfo.
 * That AdditionInfo is optional, and each method that uses it does nothing while it is null.
 * Equality is identity, while the hash is the task id.
 */
package com.cyvolio.downloadprovider.service;

import android.os.Handler;
import android.os.SystemClock;

import com.cyvolio.downloadprovider.model.AdditionInfoController;

import java.io.Serializable;
import java.util.List;

public class TaskInfo implements Serializable {
    public static final String FLAGE_BIAN_XIA_BIAN_BO_YES = "1";
    /**
     * These three durations drive checkLinkedResRare: 60 s of slow speed before level 1, 6 s more
     * at level 1 before level 2, and 3 min without slowness before level 2 clears.
     */
    private static final int ONE_MINUTE_BY_MILLIS = 60000;
    private static final int SIX_SECOND_BY_MILLIS = 6000;
    private static final int THREE_MINUTE_BY_MILLIS = 180000;
    private static final long serialVersionUID = 1;
    public static final int FLAG_VOD_UNKNOWN = 256;
    public static final int FLAG_VOD_OK = 257;
    public static final int FLAG_VOD_QUERING = 258;
    /**
     * Values kept in mCanVodFlag; new instances start at FLAG_VOD_UNKNOWN.
     */
    public static final int FLAG_VOD_CANT = 259;

    public static final int GET_TASKINFO_SUCCESS = 102;
    public static final int GET_TASKINFO_FAILED = 103;

    public static final int PAUSE_TASK_SUCCESS = 104;
    public static final int PAUSE_TASK_FAILED = 105;

    public static final int RESUME_TASK_SUCCESS = 106;
    public static final int RESUME_TASK_FAILED = 107;

    public static final int TASK_STATE_CHANGED_NOTIFY = 108;

    public static final int GET_BTTASK_FILES_SUCCESS = 109;
    public static final int GET_BTTASK_FILES_FAILED = 110;
    public static final int GET_BTTASK_FILES_BEGIN = 111;
    public static final int GET_BTTASK_TORRENT_NOTEXISTS = 112;
    public static final int DELETING_TASKS = 113;
    public static final int UPDATE_UNSEEN_TASKS = 114;
    public static final int UPDATE_VOD_FLAG = 115;
    public static final int ADD_TASK_SUCCESS = 100;
    public static final int ADD_TASK_FAILED = 101;
    public static final int EACCES_PERMISSION_DENIED = 13;
    public static final int TASK_ALREADY_EXIST = 102409;
    public static final int FILE_ALERADY_EXIST = 102416;
    public static final int INVALID_TASK_ID = 102434;
    public static final int INVALID_TASK_STATE = 102436;
    public static final int INVALID_URL = 102439;
    public static final int INVALID_URL_OTHER = 102448;
    public static final int INSUFFICIENT_DISK_SPACE = 3173;
    public static final int LOAD_TASKS_FINISH = 10000;
    public static final int UPDATE_ALL_RUNNING_TASK = 10001;
    public static final int BAD_NETWORK = 10002;
    public static final int DELETE_TASK = 7;
    public static final int DELETE_TASKS = 99;
    public static final int START_TASKS = 97;
    public static final int PAUSE_TASKS = 98;
    public static final int STATE_WAITING = 0;
    public static final int STATE_RUNNING = 1;
    public static final int STATE_PAUSED = 2;
    public static final int STATE_SUCCESS = 3;
    public static final int STATE_FAILED = 4;
    public static final int STATE_DELETED = 5;
    public static final int ACCELERATING = 2000;
    public static final int ACCELERATED = 2001;
    public static final int ACCELERATE_SUCCESS = 8;
    public static final int ACCELERATE_FAILED = 9;
    public static final int ACCELERATE_TASK = 10;
    public static final int READY = 6;
    public static final int HSC_OK = 0;
    public static final int HSC_FLUX_NOT_ENOUGH = 1;
    public static final int HSC_TIMEOUT = 2;
    public static final int HSC_SERVER_ERROR = 3;
    public static final int LXC_OK = 0;
    public static final int LXC_FLUX_NOT_ENOUGH = 1;
    public static final int LXC_TIMEOUT = 2;
    public static final int LXC_SERVER_ERROR = 3;
    public static final int ETT_URL = 0;
    public static final int ETS_CID_IS_OK = 1;
    public static final int EETT_BT = 1;
    public static final int EETT_TCID = 2;
    public static final int EETT_KANKAN = 3;
    public static final int EETT_EMULE = 4;
    public static final int EETT_FILE = 5;
    public static final int EETT_LAN = 6;
    /**
     * Equal in value to SPACE_NOT_ENOUGH and GET_BTTASK_TORRENT_NOTEXISTS, so code that compares
     * against these constants sees them as the same number.
     */
    public static final int NO_ENOUGH_SPACE_TO_CREATE_FILE = 112;
    public static final int SPACE_NOT_ENOUGH = 112;

    public static final int HIGH_SPEED_IDLE = 0;
    public static final int HIGH_SPEED_COMMITING = 1;
    public static final int HIGH_SPEED_SUCCESS = 2;
    public static final int HIGH_SPEED_COMMIT_FAILED = 3;
    public static final int HIGH_SPEED_STOP = 4;
    public static final int HIGH_SPEED_SUBTASK_FAILED = 5;
    public static final int LIXIAN_ACCELERATE_IDLE = 0;
    public static final int LIXIAN_ACCELERATE_SUCCESS = 1;
    public static final int LIXIAN_ACCELERATE_COMMIT_FAILED = 2;
    public static final int LIXIAN_ACCELERATE_COMMITING = 3;

    public static final int ETT_BT_MAGNET = 7;

    public static final long ILLEGAL_URL = 4200L;
    public static final long ILLEGAL_PATH = 4201L;
    public static final long ILLEGAL_FILE_NAME = 4202L;
    public static final long CANNOT_CORRECT_ERROR = 0x66L;
    public static final long CANNOT_GET_CID = 0x67L;
    public static final long CANNOT_GET_GCID = 0x68L;
    public static final long CID_CHECKED_ERROR = 0x69L;
    public static final long GCID_CHECKED_ERROR = 0x6aL;
    public static final long WRITE_FILE_ERROR = 0x6cL;
    public static final long CREATE_FOLDER_FAILED = 0x6bL;
    public static final long INSUFFICIENT_SPACE_TO_CREATE_FILE = 0x70L;
    public static final long NO_PIPE_RESOURCE_DOWNLOAD_FAILED = 0x82L;
    public static final long BT_SUB_FILE_DOWNLOAD_FAILED = 15400L;
    public static final long BT_TORRENT_NOT_EXIST = 15361L;
    public static final long ET_TASK_ALREADY_EXIST = 4216;
    public static final long ET_FILE_ALREADY_EXIST = 4222;
    public static final long FTP_ERR_INVALID_URL = 10247L;
    public static final long EMULE_ED2K_LINK_ERR = 20482L;
    public static final long NO_NETWORK = 40000L;

    public static final long FILE_TOO_BIG_CANNOT_CREATE_TASK = 0x73L;
    public static final long SDCARD_READ_OR_WRITE_ERROR = 3674L;
    public static final long READ_FILE_ERROR = 109L;
    public static final long READ_FILE_ERROR_WHEN_CHECK_CID = 0x71L;
    /**
     * How long, in milliseconds, a dead-link timestamp must age before checkNeedToQueryCDN reports
     * true.
     */
    private static final long DELAY_NEED_QUERY_CDN = 20000L;

    public int mTaskProgress;
    public int mTaskType;
    public long mDownloadedSize;
    public long mFileSize;
    public long mTempFileSize;
    public Object mParam;
    public int mDownloadSpeed;
    public int mAcceleratedChannelSpeed;
    public int mOriginalChannelSpeed;
    public long mOriginalChannelDownloadedSize;
    public long mAcceleratedChannelDownloadedSize;
    public String mFileName;
    public String mFilePath;
    public int mTaskId;
    public int mTaskState;
    public long mTaskFailedCode;
    public String mUrl;
    public int mTaskReportType;
    public boolean mIsOperating;
    public boolean mIsHighSpeedDone;
    public boolean mIsLiXianAccelerateDone;
    public int mHighSpeedChannelState;
    public int mHighSpeedChannelErrorCode;
    public int mHighSpeedChannelResNum;
    public int mHighSpeedChannelSpeed;
    public long mHighSpeedChannelDownloadedSize;
    public boolean mHighSpeedChannelUseable;
    public int mLiXianAccelerateState;
    public int mLiXianAccelerateErrorCode;
    public int mLiXianAccelerateResNum;
    public int mLiXianAccelerateSpeed;
    public long mLiXianAccelerateDownloadedSize;
    public boolean mLiXianAccelerateUseable;
    public String mRefUrl;
    public String mFileSizeString;
    public String mPosterUrl;
    public String gcid;
    public String cookie;
    public String cid;
    public long mStartTime;
    /**
     * Set by code outside this class; until it is true, isQueryResources returns true and the
     * bad-network checks stay reset.
     */
    boolean mHasSpeed;
    boolean mHasOrigionalSpeed;
    boolean mNeedAutoAccelerate;
    public int mCanVodFlag;
    public VodVideoFormat mVodFormat;
    /**
     * Encodes three cases: 0 means no CDN query is pending, Long.MIN_VALUE means query now, and
     * any positive value is the wall-clock time at which the dead link was first seen.
     */
    long mNeedQueryCDNStartTime;
    boolean mIsManualStart;
    Handler mListener;
    long mLastHighSpeedChannelDownloadedSize;
    long mLastLiXianAccelerateDownloadedSize;
    public String mXlTwoDimensionCodeFrom;
    public int mConnectedResourceCount;
    public int mAllResourceCount;
    public int mSeen;
    long mLastTimeTmpOriginSize;
    AdditionInfoController.AdditionInfo mAdditionInfo;
    /**
     * mBadNetType is the bad-network level (0, 1 or 2) set by checkLinkedResRare, and mBadNetTime
     * is the wall-clock time at which the current level was entered or last refreshed, with 0
     * meaning not stamped.
     */
    private long mBadNetTime;
    private int mBadNetType;
    public String mAppName;
    public String mAppVersion;
    public int mAppInstalledType;
    /**
     * Uptime at the last enterTaskTiming call; 0 means no interval is open.
     */
    long mTaskStartTime;

    public TaskInfo() {
        this.mVodFormat = VodVideoFormat.flv;
        this.mCanVodFlag = FLAG_VOD_UNKNOWN;
        this.mPosterUrl = null;
        this.mBadNetTime = 0;
        this.mBadNetType = 0;
        this.mNeedQueryCDNStartTime = 0;
        this.mSeen = 0;
        return;
    }

    /**
     * Copies only the fields assigned below. Everything else, including mAdditionInfo, mListener,
     * cid, gcid, mRefUrl, mHasSpeed and the high-speed and LiXian channel fields, keeps its
     * default. Strings are shared by reference, and a null info throws NullPointerException.
     */
    public TaskInfo(TaskInfo info) {
        this.mVodFormat = VodVideoFormat.flv;
        this.mCanVodFlag = FLAG_VOD_UNKNOWN;
        this.mPosterUrl = null;
        this.mBadNetTime = 0;
        this.mBadNetType = 0;
        this.mNeedQueryCDNStartTime = 0;
        this.mSeen = 0;
        this.mAcceleratedChannelSpeed = info.mAcceleratedChannelSpeed;
        this.mDownloadedSize = info.mDownloadedSize;
        this.mDownloadSpeed = info.mDownloadSpeed;
        this.mFileName = info.mFileName;
        this.mFilePath = info.mFilePath;
        this.mFileSize = info.mFileSize;
        this.mIsManualStart = info.mIsManualStart;
        this.mIsOperating = info.mIsOperating;
        this.mOriginalChannelDownloadedSize = info.mOriginalChannelDownloadedSize;
        this.mOriginalChannelSpeed = info.mOriginalChannelSpeed;
        this.mTaskFailedCode = info.mTaskFailedCode;
        this.mTaskId = info.mTaskId;
        this.mTaskProgress = info.mTaskProgress;
        this.mTaskState = info.mTaskState;
        this.mTaskType = info.mTaskType;
        this.mUrl = info.mUrl;
        this.mPosterUrl = info.mPosterUrl;
        this.mSeen = info.mSeen;
        this.mCanVodFlag = info.mCanVodFlag;
        this.mBadNetTime = info.mBadNetTime;
        this.mBadNetType = info.mBadNetType;
        return;
    }

    /**
     * Object.equals decides identity here. When the objects differ and other is a non-null object
     * that is not a TaskInfo, the check is handed to other.equals(this). Otherwise two separate
     * TaskInfo objects with the same task id are still unequal.
     */
    public boolean equals(Object other) {
        boolean same = super.equals(other);
        return !same && other != null && !(other instanceof TaskInfo) ? other.equals(this) : same;
    }

    public boolean isQueryResources() {
        return !this.mHasSpeed;
    }

    /**
     * True only when the task is running, auto-accelerate is off, the original channel has neither
     * bytes nor a speed flag, and the accelerated channel speed is positive. For example, a
     * running task with 0 original bytes and accelerated speed 500 returns true, while the same
     * task with 1 original byte returns false.
     */
    public boolean handleDeakLink() {
        boolean result = true;
        if(STATE_RUNNING != this.mTaskState || this.mNeedAutoAccelerate || 0 != this.mOriginalChannelDownloadedSize || this.mHasOrigionalSpeed || this.mAcceleratedChannelSpeed <= 0) {
            result = false;
        }

        return result;
    }

    /**
     * Equal objects are always identical, so they share this hash. Distinct tasks with the same id
     * only collide here.
     */
    public int hashCode() {
        return this.mTaskId;
    }

    /**
     * Keeps the running maximum in AdditionInfo, so a lower speed leaves it unchanged.
     */
    void updateHighestSpeed(int speed) {
        if(this.mAdditionInfo != null) {
            if(speed > this.mAdditionInfo.mMaxSpeed) {
                this.mAdditionInfo.mMaxSpeed = speed;
            }

            return;
        }

    }

    /**
     * Uses uptime, so deep sleep is not counted. Calling this twice without exitTaskTiming
     * restarts the interval and drops the earlier part.
     */
    void enterTaskTiming() {
        if(this.mAdditionInfo != null) {
            this.mTaskStartTime = SystemClock.uptimeMillis();
            return;
        }

    }

    /**
     * Adds the open interval to mTotaltime and zeroes the start, so a second exit without a new
     * enter adds nothing.
     */
    void exitTaskTiming() {
        if(this.mAdditionInfo != null) {
            if(this.mTaskStartTime > 0) {
                long now = SystemClock.uptimeMillis();
                this.mAdditionInfo.mTotaltime += now - this.mTaskStartTime;
                this.mTaskStartTime = 0;
                return;
            }

            return;
        }

    }

    public final boolean isLinkedResRare() {
        return this.mHasSpeed && this.mBadNetType == 2;
    }

    /**
     * Rare means fewer than 3 connected resources, or fewer than a quarter of all resources using
     * integer division. With 40 in all, 9 connected is rare because 9 < 10. With 15 in all, 3
     * connected is not rare because 15/4 = 3. It is false whenever mHasSpeed is unset.
     */
    boolean isLinkedResRareByInternal() {
        boolean result = true;
        boolean rare = this.mConnectedResourceCount < 3 ? true : false;
        if(!rare && this.mAllResourceCount > 0) {
            rare = this.mConnectedResourceCount < this.mAllResourceCount / 4 ? true : false;
        }

        if(!this.mHasSpeed || !rare) {
            result = false;
        }

        return result;
    }

    /**
     * Any missing precondition resets the state machine to level 0 with no timestamp.
     */
    void checkLinkedResRare(boolean isStarting, boolean hasNet) {
        if(!this.mHasSpeed || !isStarting || !hasNet) {
            this.mBadNetType = 0;
            this.mBadNetTime = 0;
            return;
        }

        long currentTime = 0;
        // Below 10240 counts as slow. Level 0 needs more than 60 s of unbroken slowness to reach
        // level 1, because any fast sample at level 0 clears the timestamp.
        if(this.mDownloadSpeed < 10240) {
            currentTime = System.currentTimeMillis();
            if(this.mBadNetType == 0) {
                if(this.mBadNetTime == 0) {
                    this.mBadNetTime = currentTime;
                }
                else {
                    if(currentTime - this.mBadNetTime <= ONE_MINUTE_BY_MILLIS) {
                        return;
                    }

                    this.mBadNetType = 1;
                    this.mBadNetTime = currentTime;
                }
            }
            else if(this.mBadNetType == 1) {
                // Level 1 goes up to 2 only if resources are rare and more than 6 s have passed
                // since level 1 began. If resources are not rare, it drops back to 0.
                if(this.isLinkedResRareByInternal()) {
                    if(currentTime - this.mBadNetTime <= SIX_SECOND_BY_MILLIS) {
                        return;
                    }

                    this.mBadNetType = 2;
                    this.mBadNetTime = currentTime;
                }
                else {
                    this.mBadNetType = 0;
                    this.mBadNetTime = 0;
                }
            }
            else if(this.mBadNetType == 2) {
                // Each slow sample at level 2 pushes the timestamp forward, so the 3-minute
                // clear-down below counts from the last slow sample.
                this.mBadNetTime = currentTime;
            }

            return;
        }

        if(this.mBadNetType == 0) {
            this.mBadNetTime = 0;
            return;
        }

        // Once speed recovers, level 1 drops at once, but level 2 stays until more than 3 minutes
        // pass since its last timestamp.
        if(this.mBadNetType == 1) {
            this.mBadNetType = 0;
            this.mBadNetTime = 0;
        }
        else if(this.mBadNetType == 2) {
            currentTime = System.currentTimeMillis();
            if(currentTime - this.mBadNetTime > THREE_MINUTE_BY_MILLIS) {
                this.mBadNetType = 0;
                this.mBadNetTime = 0;
            }
        }
    }

    /**
     * Only the BT types, EETT_BT (1) and ETT_BT_MAGNET (7), get false; every other task type gets
     * true.
     */
    boolean checkCanQueryCDNResource() {
        boolean canQuery = true;
        if(ETT_BT_MAGNET != this.mTaskType && EETT_BT != this.mTaskType) {
            return canQuery;
        }
        else {
            canQuery = false;
            return canQuery;
        }
    }

    /**
     * For a dead link, an existing nonzero stamp is kept unless needResetTime is true, otherwise
     * the current time is stored. This keeps the Long.MIN_VALUE query-now marker as well. A live
     * link clears the field to 0.
     */
    void setNeedQueryCDNStartTime(boolean isDeakLink, boolean needResetTime) {
        long startTime = 0;
        if(isDeakLink) {
            if(this.mNeedQueryCDNStartTime != 0 && !needResetTime) {
                startTime = this.mNeedQueryCDNStartTime;
            }
            else {
                startTime = System.currentTimeMillis();
            }

            this.mNeedQueryCDNStartTime = startTime;
        }
        else {
            this.mNeedQueryCDNStartTime = startTime;
        }

        return;
    }

    boolean checkIsQueryCDNNow() {
        boolean queryNow = false;
        if(this.mNeedQueryCDNStartTime == Long.MIN_VALUE) {
            queryNow = true;
        }

        return queryNow;
    }

    /**
     * Passing false clears only the query-now marker and leaves a pending dead-link timestamp in
     * place.
     */
    void setQueryCDNNow(boolean isNow) {
        if(isNow) {
            this.mNeedQueryCDNStartTime = Long.MIN_VALUE;
        }
        else if(this.mNeedQueryCDNStartTime == Long.MIN_VALUE) {
            this.mNeedQueryCDNStartTime = 0;
        }

        return;
    }

    /**
     * The positive check skips both 0 and the Long.MIN_VALUE marker. A stamp set 25000 ms ago
     * gives true, and one set 15000 ms ago gives false.
     */
    boolean checkNeedToQueryCDN() {
        boolean needQuery = false;
        if(this.mNeedQueryCDNStartTime > 0) {
            if(System.currentTimeMillis() - this.mNeedQueryCDNStartTime > DELAY_NEED_QUERY_CDN) {
                needQuery = true;
            }

            return needQuery;
        }

        return needQuery;
    }

    /**
     * Returns whole seconds: stored milliseconds divided by 1000 plus 1, plus any open interval.
     * With 2500 ms stored and 4200 ms running, the result is 2 + 1 + 4 = 7. Without AdditionInfo
     * it returns 0.
     */
    public int getTaskTotalTime() {
        int totalTime = 0;
        if(this.mAdditionInfo != null) {
            totalTime = ((int)(this.mAdditionInfo.mTotaltime / 1000)) + 1;
            if(this.mTaskStartTime > 0) {
                totalTime += ((int)((SystemClock.uptimeMillis() - this.mTaskStartTime) / 1000));
            }

            return totalTime;
        }

        return totalTime;
    }

    /**
     * Copies the task's current fields into AdditionInfo. The mode is always written as 1, and the
     * high-speed and LiXian totals come from the mLast sizes rather than the live channel sizes.
     */
    void syncAdditionInfo() {
        if(this.mAdditionInfo == null) {
            return;
        }

        this.mAdditionInfo.mFileSize = this.mFileSize;
        this.mAdditionInfo.mMode = 1;
        this.mAdditionInfo.mOrginSize = this.mOriginalChannelDownloadedSize;
        this.mAdditionInfo.mTaskId = this.mTaskId;
        this.mAdditionInfo.setHighSpeedInfo(this.mLastHighSpeedChannelDownloadedSize, this.mIsHighSpeedDone);
        this.mAdditionInfo.setLiXianAccelerateInfo(this.mLastLiXianAccelerateDownloadedSize, this.mIsLiXianAccelerateDone);
        this.mAdditionInfo.mTaskReportType = this.mTaskReportType;
        this.mAdditionInfo.mXlTwoDimensionCodeFrom = this.mXlTwoDimensionCodeFrom;
        this.mAdditionInfo.mCid = this.cid;
        this.mAdditionInfo.mGcid = this.gcid;
        this.mAdditionInfo.mPosterUrl = this.mPosterUrl;
        this.mAdditionInfo.mSeen = this.mSeen;
        this.mAdditionInfo.mVodFlag = this.mCanVodFlag;
        this.mAdditionInfo.mRefUrl = this.mRefUrl;
    }

    /**
     * Two Integer lists for successes and failures; both are null until a caller assigns them.
     */
    public static class BatchOperationResult {
        public List<Integer> mSuccessList;
        public List<Integer> mFailedList;
    }

    /**
     * New TaskInfo objects default to flv.
     */
    public enum VodVideoFormat {
        flv,
        mp4
    }
}
