/*
 * Drives a native download engine through two threads: public methods wrap each request in a
 * Message for mWorkHandler, which makes the native calls on the download_engine thread, and
 * results return as Messages to mUpdateHandler on the constructing thread, the only place
 * mDownloadTaskList changes. Native calls leave extra output in shared fields such as mTaskId and
 * mTaskInfo, which are read right after the call. State changes update TaskInfo objects, the
 * running list and the finished/other partitions, then fan out to registered Handlers. A 1500 ms
 * polling pass splits speeds by channel and reports progress while tasks wait or run. startEngine
 * comes first; onNetworkChangedNotify completes startup.
 */
package com.cyvolio.downloadprovider.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.cyvolio.common.androidutil.NetHelper;
import com.cyvolio.common.commonutil.FileUtil;
import com.cyvolio.common.commonutil.UrlUtil;
import com.cyvolio.common.config.AppConfig;
import com.cyvolio.common.env.Env;
import com.cyvolio.common.log.XLLog;
import com.cyvolio.downloadprovider.businessutil.DownloadConfig;
import com.cyvolio.downloadprovider.businessutil.SettingStateController;
import com.cyvolio.downloadprovider.businessutil.XLFileTypeUtil;
import com.cyvolio.downloadprovider.member.login.LoginHelper;
import com.cyvolio.downloadprovider.model.AdditionInfoController;
import com.cyvolio.downloadprovider.task.bt.BtTaskInfo;
import com.cyvolio.downloadprovider.task.bt.BtTaskItemFileInfo;
import com.cyvolio.xunleitv.vod.protocol.VodPlayInterface;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The update handler, the work handler and the restart handler built in setNetType are inner or
 * anonymous Handler subclasses that keep an implicit reference to the engine; the annotation
 * silences the Android lint HandlerLeak warning that this pattern raises.
 */
@SuppressLint("HandlerLeak")
public class DownloadEngine {
    private static final String TAG = "DownloadEngine";

    private static final int MAX_COUNT = 5;
    private static final int MIN_NOTIFICATION_INTERVAL = 3800;
    /**
     * Native result code that every *_ex wrapper watches for. When a create, pause, resume or
     * destroy call returns it, message 1 goes to mConfigErrorHandler if one is set, and the code
     * is still returned unchanged to the caller.
     */
    private static final int CONFIG_ERROR_CODE = 102419;

    // progress message
    private static final int DOWNLOAD_ENGINE_INIT = 1000;
    /**
     * DOWNLOAD_ENGINE_INIT is handled by both handlers with different meanings: on the work thread
     * it starts the native engine, on the update thread it carries the list of tasks loaded at
     * startup. DOWNLOAD_ENGINE_UNINIT is handled only on the work thread.
     */
    private static final int DOWNLOAD_ENGINE_UNINIT = 1001;
    private static final int DOWNLOAD_SHOW_STORAGE_TIP = 1002;

    /**
     * Command codes posted to mWorkHandler. The update handler reuses some of the same numbers as
     * result codes: createDownloadTask and createBtTask reply with 100
     * (TaskInfo.ADD_TASK_SUCCESS) on success and 101 (TaskInfo.ADD_TASK_FAILED) on failure, so a
     * value means different things depending on which handler receives it.
     */
    private static final int CREATE_DOWNLOAD_TASK_BY_URL = 106;
    private static final int CREATE_DOWNLOAD_TASK_BY_CID = 100;
    private static final int CREATE_DOWNLOAD_TASK_BY_GCID = 116;

    private static final int PAUSE_DOWNLOAD_TASK = 101;
    private static final int RESUME_DOWNLOAD_TASK = 102;

    private static final int DELETE_DOWNLOAD_TASK = 103;
    private static final int DELETE_DOWNLOAD_TASKS = 107;

    /**
     * GET_DOWNLOAD_TASK_STATE and GET_BTTASK_FILES share their numbers with the 'what' of the
     * reply pauseDownloadTaskByTaskId sends: 104 when the pause succeeded, 105 when the task is
     * unknown or the pause failed.
     */
    private static final int GET_DOWNLOAD_TASK_STATE = 104;

    /**
     * Code for messages built by sendMessage; both handlers unpack the "callBack" and "userData"
     * ints from the Bundle and hand them to the native sendMessageHandler on their own thread.
     */
    private static final int JNI_BRIDGE = 20110809;

    private static final int GET_BTTASK_FILES = 105;

    private static final int DELETE_WIFI_FILE = 108;

    /**
     * Prepended by createDownloadTask to every magnet link, so the native engine receives it as an
     * http URL with the magnet link as its query.
     */
    private static final String MAGNET_TASK_PREFIX = "http://www.etm.cyvolio.com/downloadmagnet.asp?";

    // create torrent bt task
    private static final int CREATE_BT_TASK = 109;

    /**
     * CREATE_BT_TASK and CREATE_BT_SUB_TASK are work commands; together with
     * START_DOWNLOAD_TASKS they share their numbers with the three result codes getBTTaskFileList
     * posts to the update handler.
     */
    private static final int CREATE_BT_SUB_TASK = 110;

    // batch operation
    private static final int PAUSE_DOWNLOAD_TASKS = 111;

    private static final int START_DOWNLOAD_TASKS = 112;

    private static final int ACCELERATE_DOWNLOAD_TASKS = 113;

    private static final int VIP_ACCELERATE_DOWNLOAD_TASKS = 114;
    /**
     * Both VIP codes only set per-task flags on the work thread; the channels themselves are
     * opened later by the polling pass when the user is VIP.
     */
    private static final int VIP_LIXIAN_ACCELERATE_DOWNLOAD_TASKS = 115;

    private static final int CREATE_VOD_TASK = 118;
    private static final int GET_VOD_TASK_SPEED = 120;
    private static final int DESTORY_VOD_TASK = 119;

    /**
     * START_ALL_TASKS is the resume used by startTasks(List<TaskInfo>) and reports nothing back;
     * START_DOWNLOAD_TASKS is the variant that answers with a BatchOperationResult.
     */
    private static final int START_ALL_TASKS = 121;
    /**
     * At most one of these is meant to be pending: setNetType removes queued ones before posting,
     * and setEtmNetType re-posts itself only when none is queued.
     */
    private static final int ETM_SET_NET_TYPE = 117;
    /**
     * Carries arg1 1 for screen on and 0 for screen off to onScreenSateChange.
     */
    private static final int ETM_SCREEN_STATE = 122;

    // login/logout callback event
    public static final int LOGIN_LOGINED_EVENT = 0;
    public static final int LOGIN_FAILED_EVENT = 1;
    public static final int UPDATE_PICTURE_EVENT = 2;
    public static final int LOGIN_CANCEL_EVENT = 5;
    /**
     * refreshCallBackNotify acts only on this event code; the other event values are not checked
     * anywhere in this class.
     */
    public static final int MEMBER_REFRESH_EVENT = 6;
    public static final int MEMBER_PING_EVENT = 7;
    public static final int MEMBER_LOGOUT_EVENT = 8;

    /**
     * Values setEtmNetType hands to the native etmSetNetType: 1 maps to ETM_NT_WLAN, 0 to
     * ETM_NT_3G, anything else to ETM_UNKNOWN_NET.
     */
    private static final int ETM_UNKNOWN_NET = 0x0000;
    private static final int ETM_NT_3G = 0x00040000;
    private static final int ETM_NT_WLAN = 0x00080000;

    private static final int ThreeM = 3 * 1024 * 1024;

    /**
     * Queued by addPeerResource; the work handler sends this code, and also INIT_VOD_SERVER and
     * UNINIT_VOD_SERVER, to addPeerResourceExecute whenever obj is a CDNEngineTaskInfo.
     */
    private static final int ADD_PEER_RESOURCE = 123;

    private static final int INIT_VOD_SERVER = 124;
    private static final int UNINIT_VOD_SERVER = 125;

    static {
        // The native libraries load in this order when the class is first initialised, and initIDs
        // runs only after all of them; if a library cannot be loaded, class initialisation fails
        // with UnsatisfiedLinkError and no engine can be built.
        System.loadLibrary("xl_common");
        System.loadLibrary("et_socket_proxy");
        System.loadLibrary("embed_thunder");
        System.loadLibrary("embed_thunder_manager");
        System.loadLibrary("mediaserver");
        System.loadLibrary("xldpbrothers");

        initIDs();
    }

    /**
     * Receives message 1 whenever a wrapped native call returns CONFIG_ERROR_CODE; while it is
     * null such results are only returned, not announced.
     */
    public void setConfigErrorHandler(Handler configErrorHandler) {
        mConfigErrorHandler = configErrorHandler;
    }

    private Handler mConfigErrorHandler;

    /**
     * Handler on the download_engine thread; every native task command runs through it, so those
     * calls are serialised. It is null from MessageThread.start() until that thread's run()
     * creates it.
     */
    private volatile Handler mWorkHandler;
    /**
     * Bound to the looper of the thread that constructed the engine (default Handler constructor).
     * Results from the work thread land here, and it is the only place mDownloadTaskList is added
     * to or removed from.
     */
    private Handler mUpdateHandler;
    /**
     * Looper of the work thread, kept so stopEngine can quit it.
     */
    private Looper mLooper;

    private Context mContext;
    /**
     * Non-null only while polling is active; startUpdateTaskTimer uses it as the "already running"
     * flag, and UpdateRunner stops re-posting once it is cleared.
     */
    private Runnable mUpdateRunner;
    /**
     * Tasks currently in state 1. Additions and removals happen under
     * synchronized(mRunningTaskList), because state changes and deletes modify it while the
     * polling pass on the work thread iterates over it.
     */
    private List<TaskInfo> mRunningTaskList;
    /**
     * All known tasks, newest first, since creates insert at index 0.
     */
    private List<TaskInfo> mDownloadTaskList;

    /**
     * Handlers that get progress snapshots (what 10001) and the load-complete signal (what 10000).
     */
    private List<Handler> mTaskUpdateListeners;

    /**
     * Handlers that get TaskInfo.TASK_STATE_CHANGED_NOTIFY on every state change, with arg1 the
     * previous state, arg2 the new state and obj the task.
     */
    private List<Handler> mTaskStateChangedListeners;

    private final ArrayList<Handler> mUnseenTasksListeners = new ArrayList<Handler>();

    /**
     * Receives 10002 from the polling pass: arg1 1 when BadNetworkController.checkNetwork reports
     * -1, arg1 0 when it reports 1.
     */
    private Handler mBadNetworkListener;
    private BadNetworkController mBadNetworkController;

    /**
     * Read right after createtaskbyurl, createtaskbycid, createtaskbygcid or createBtTask returns,
     * and taken as the new task's id; nothing in this class's Java code assigns it.
     */
    private int mTaskId = 0;
    /**
     * Shared scratch object: after gettaskinfo(id) returns 0, its fields (name, sizes, start time,
     * failure code) describe that task and are copied out straight away instead of being kept.
     */
    public TaskInfo mTaskInfo;
    /**
     * Scratch output of getbttaskfileinfo; getBTTaskFileList copies it into a fresh
     * BtTaskItemFileInfo for every file index.
     */
    public BtTaskItemFileInfo mBtTaskItemFileInfo;
    /**
     * Result of the last getBTTaskFileList run, handed to the listener by onGetBTTaskFileList.
     */
    private List<BtTaskItemFileInfo> btTaskFileList;
    /**
     * Collects the tasks passed to addTaskItem; it is non-null only inside engineStart, around
     * loadAllDownloadTasks.
     */
    private List<TaskInfo> mTempDownloadTaskList;

    public interface OnTaskStateChangedListener {
        public void onChanged(TaskInfo t, int state, long result);
    }

    private OnTaskStateChangedListener mOnTaskStateChangedListener;

    public interface OnTaskListSizeChangedListener {
        public void onChanged(List<TaskInfo> list, boolean beadd);
    }

    private OnTaskListSizeChangedListener mOnTaskListSizeChangedListener;

    private String mDownloadPath;
    private String mSystemPath;

    /**
     * Stays -1 until setNetType is first called. The raw value, before 0 is turned into 1, feeds
     * BadNetworkController.checkNetwork, and "not -1" is the network-known flag passed to
     * checkLinkedResRare.
     */
    private int mNetType = -1;

    /**
     * State-3 tasks and all other tasks, kept as two partitions with the newest entries at the
     * front; the helpers below move a task between them by id when its state crosses into or out
     * of 3.
     */
    private ArrayList<TaskInfo> mFinishedTasks = new ArrayList<TaskInfo>();// 已完成
    private ArrayList<TaskInfo> mOtherTasks = new ArrayList<TaskInfo>();// 下载中和暂停

    private int mBeInFinishedTaskPage = 0;
    private boolean mBeIsBatchCreateTasks = false;
    private boolean mIsLockScreen = false;

    private static String gPeerId;

    /**
     * Must run on a thread that has a Looper, because createUpdateHandler uses the default Handler
     * constructor.
     */
    DownloadEngine(DownloadService service) {
        mTaskInfo = new TaskInfo();
        mBtTaskItemFileInfo = new BtTaskItemFileInfo();
        mContext = service;
        AdditionInfoController.getInstance(mContext);
        mBadNetworkController = new BadNetworkController();
        int speedValue = SettingStateController.getInstance().getSpeedValue();
        // The saved speed is clamped before it becomes the bad-network limit: any value below 10
        // or above 1024, such as 5 or 2048, is replaced by 512.
        if (speedValue < DownloadConfig.MIN_SPEED || speedValue > DownloadConfig.MAX_SPEED) {
            speedValue = DownloadConfig.DEFAULT_SPEED;
        }
        mBadNetworkController.setBadNetworkLimitSpeed(speedValue);
        mDownloadTaskList = new ArrayList<TaskInfo>();
        mRunningTaskList = new ArrayList<TaskInfo>();
        mTaskUpdateListeners = new ArrayList<Handler>();
        mTaskStateChangedListeners = new ArrayList<Handler>();
        mSystemPath = DownloadConfig.getSystemPath(service);

        // setDownloadPath adds a trailing '/' and creates the directory; the native engine
        // receives the path only later, in engineStart.
        String basePath = DownloadConfig.getRealDownloadPath(mContext);

        setDownloadPath(basePath);

        // The update handler is created before the work thread starts, so it exists before any
        // result can be posted to it.
        createUpdateHandler();

        // Started last. MessageThread.start() nulls mWorkHandler and run() recreates it on the new
        // thread; the constructor waits for it, so callers can post as soon as it returns.
        mMessageThread = new MessageThread();
        mMessageThread.start();
        while (mWorkHandler == null) Thread.yield();
    }

    private int mInitWhat;

    String getFileName() {
        return mFileName;
    }

    /**
     * createDownloadTask reads this name as the new task's file name right after the native create
     * call.
     */
    void setFileName(String name) {
        mFileName = name;
    }

    private Handler mOnTaskCompletedHandler;

    /**
     * Only one completion handler at a time; it gets MSG_ONE_TASK_COMPLETED for states 3 and 4
     * from handleTaskStateChange. System.gc only asks the VM to collect.
     */
    void setOnTaskCompletedHandler(Handler l) {
        XLLog.log("ActivityLife", "setOnTaskCompletedListener:" + mOnTaskCompletedHandler + "-->" + l);
        mOnTaskCompletedHandler = l;
        System.gc();
    }

    /**
     * Clears the handler only when the caller still owns it, so a late clear from an older
     * registrant cannot remove a newer one.
     */
    void clearOnTaskCompletedListenerIfNeccessary(Handler l) {
        if (l == mOnTaskCompletedHandler) {
            mOnTaskCompletedHandler = null;
            System.gc();
        }
    }

    /**
     * Null until startup completes (mInit is set by onNetworkChangedNotify); after that it is the
     * live list, not a copy.
     */
    List<TaskInfo> getTaskList() {
        return mInit ? mDownloadTaskList : null;
    }

    List<TaskInfo> getFinishedTasks() {
        return mFinishedTasks;
    }

    List<TaskInfo> getOtherTasks() {
        return mOtherTasks;
    }

    /**
     * Matches by mTaskId rather than by object identity, so another TaskInfo with the same id
     * removes the stored one; only the first match is removed, and the result tells whether
     * anything was.
     */
    private boolean removeTaskInList(List<TaskInfo> list, TaskInfo targetTask) {
        boolean ret = false;
        for (int i = 0; i < list.size(); i++) {
            TaskInfo task = list.get(i);

            if (task != null && task.mTaskId == targetTask.mTaskId) {
                list.remove(i);
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Tries the finished partition first and falls back to the others list; a null target returns
     * false without touching either.
     */
    private boolean removeTaskInFinishedOrOtherTasks(TaskInfo targetTask) {
        boolean ret = false;
        if (targetTask != null) {

            List<TaskInfo> finishedTasks = getFinishedTasks();

            ret = removeTaskInList(finishedTasks, targetTask);

            if (!ret) {
                List<TaskInfo> otherTasks = getOtherTasks();
                ret = removeTaskInList(otherTasks, targetTask);
            }
        }
        return ret;
    }

    /**
     * Chooses the partition by state: state 3 goes to finished, every other state to the others
     * list; addTolistEnd false puts the task at the head, so newer tasks come first.
     */
    private boolean addTaskToFinishedOrOtherTasks(TaskInfo targetTask, boolean addTolistEnd) {
        boolean ret = false;
        if (targetTask != null) {
            if (TaskInfo.STATE_SUCCESS == targetTask.mTaskState) {

                if (addTolistEnd) {
                    getFinishedTasks().add(targetTask);
                } else {
                    getFinishedTasks().add(0, targetTask);
                }
            } else {
                if (addTolistEnd) {
                    getOtherTasks().add(targetTask);
                } else {
                    getOtherTasks().add(0, targetTask);
                }
            }
        }
        return ret;

    }

    /**
     * Moves a task that has just reached state 3 from the others list to the head of the finished
     * list; if it was not in the others list nothing is added, so it can never appear twice.
     */
    private boolean removeTaskFromOthersToFinished(TaskInfo targetTask) {
        boolean ret = false;
        if (targetTask != null && TaskInfo.STATE_SUCCESS == targetTask.mTaskState) {

            List<TaskInfo> others = getOtherTasks();

            ret = removeTaskInList(others, targetTask);

            if (ret) {
                getFinishedTasks().add(0, targetTask);
            }
        }
        return ret;

    }

    /**
     * Reverse move for a task whose state is no longer 3, such as a finished task that was
     * restarted; the return value tells handleTaskStateChange whether to announce a list-size
     * change.
     */
    private boolean removeTaskFromFinishedToOthers(TaskInfo targetTask) {
        boolean ret = false;
        if (targetTask != null && TaskInfo.STATE_SUCCESS != targetTask.mTaskState) {

            List<TaskInfo> finished = getFinishedTasks();

            ret = removeTaskInList(finished, targetTask);

            if (ret) {
                getOtherTasks().add(0, targetTask);
            }
        }
        return ret;

    }

    /**
     * Linear scan of mDownloadTaskList by id; returns null when no task has that id.
     */
    TaskInfo getTask(int taskId) {

        Iterator<TaskInfo> it = mDownloadTaskList.iterator();

        TaskInfo ret = null;

        try {
            while (it.hasNext()) {
                TaskInfo task = it.next();

                if (taskId == task.mTaskId) {

                    ret = task;
                    break;
                }
            }

        } catch (Exception e) {
        }

        return ret;

    }

    /**
     * Asynchronous: a placeholder TaskInfo carries only the id and the listener to the work
     * thread, and 0 is always returned. The listener later gets 109 with the file list, or 110 or
     * 112 when the list could not be built.
     */
    public int getBTTaskFileList(int task_id, Handler listener) {
        TaskInfo task = new TaskInfo();
        task.mTaskId = task_id;
        task.mListener = listener;
        Message msg = mWorkHandler.obtainMessage(GET_BTTASK_FILES, task);
        msg.sendToTarget();
        return 0;
    }

    /**
     * Synchronous native query; on success it returns the shared mBtTaskItemFileInfo instance
     * itself rather than a new object, and on a non-zero result it returns null.
     */
    public BtTaskItemFileInfo getBtTaskFileInfo(int taskId, int fileIndex) {
        int ret = getbttaskfileinfo(taskId, fileIndex);
        return ret == 0 ? mBtTaskItemFileInfo : null;
    }

    /**
     * Runs on the update thread for results 109, 110 and 112 and forwards that code with
     * btTaskFileList as obj; on 110 and 112 the list is whatever an earlier run left there,
     * possibly null.
     */
    private void onGetBTTaskFileList(Message msg) {
        TaskInfo task = (TaskInfo) msg.obj;
        if (task.mListener != null) {
            Message m = task.mListener.obtainMessage(msg.what, btTaskFileList);
            m.sendToTarget();
        }
    }

    /**
     * Work-thread half, with checks in this order: no torrent path posts 110, a missing torrent
     * file posts 112, unreadable seed info posts 110, no file indexes posts 110, and otherwise 109
     * follows with a freshly built list. A negative file count is only logged and the checks go
     * on.
     */
    private void getBTTaskFileList(TaskInfo task) {
        int taskId = task.mTaskId;
        int fileCount = getbttaskfilescount(taskId);
        if (fileCount < 0) {
            XLLog.log("getBTTaskFileList", "getBTTaskFileList: error");
        }
        String btPath = gettorrentpath(taskId);

        if (btPath == null) {
            Message msg = mUpdateHandler.obtainMessage(TaskInfo.GET_BTTASK_FILES_FAILED, task);
            msg.sendToTarget();
            return;
        }

        File path = new File(btPath);
        if (!path.exists()) {
            Message msg = mUpdateHandler.obtainMessage(TaskInfo.GET_BTTASK_TORRENT_NOTEXISTS, task);
            msg.sendToTarget();
            return;
        }

        // Seed entries are read from the torrent with encode mode 5; each entry's mFileIndex is
        // matched against the task's indexes below to take the name, path and size from the
        // torrent.
        TorrentSeedInfo[] infos = getTorrentSeedInfo(btPath, 5);

        if (null == infos) {
            Message msg = mUpdateHandler.obtainMessage(TaskInfo.GET_BTTASK_FILES_FAILED, task);
            msg.sendToTarget();
            return;
        }

        int[] indexes = getbttaskfileindexes(taskId, fileCount);

        if (indexes == null || indexes.length == 0) {
            Message msg = mUpdateHandler.obtainMessage(TaskInfo.GET_BTTASK_FILES_FAILED, task);
            msg.sendToTarget();
            return;
        }

        btTaskFileList = new ArrayList<BtTaskItemFileInfo>();
        int size = indexes.length;
        for (int i = 0; i < size; ++i) {
            int fileIndex = indexes[i];

            // getbttaskfileinfo fills mBtTaskItemFileInfo; a non-zero result skips that index, so
            // it never appears in the list.
            int ret = getbttaskfileinfo(taskId, fileIndex);
            if (ret != 0) {
                continue;
            }

            BtTaskItemFileInfo fileItem = new BtTaskItemFileInfo();
            fileItem.sync(mBtTaskItemFileInfo);
            int size2 = infos.length;
            for (int j = 0; j < size2; j++) {
                TorrentSeedInfo item = infos[j];

                if (item.mFileIndex == fileIndex) {
                    fileItem.mFileName = item.mFileName;
                    fileItem.mFilePath = item.mFilePath;
                    fileItem.mFileSize = item.mFileSize;
                }
            }

            // Only files flagged for download are listed; with indexes {0,1,2} and file 1 not
            // selected, the list holds the entries for 0 and 2.
            if (mBtTaskItemFileInfo.mNeedDonwload) {
                btTaskFileList.add(fileItem);
            }
        }

        Message msg = mUpdateHandler.obtainMessage(TaskInfo.GET_BTTASK_FILES_SUCCESS, task);
        msg.sendToTarget();
    }

    void setOnTaskListSizeChangedListener(OnTaskListSizeChangedListener l) {
        mOnTaskListSizeChangedListener = l;
    }

    void setBadNetworkListener(Handler l) {
        mBadNetworkListener = l;
    }

    /**
     * Registers a progress listener once. A new registration immediately gets what 10001 with a
     * snapshot of all tasks, not just running ones; after that the polling pass sends snapshots of
     * running tasks only.
     */
    void startTaskProgressByHandler(Handler l) {
        if (l != null && !mTaskUpdateListeners.contains(l)) {
            mTaskUpdateListeners.add(l);
            Message msg;
            List<TaskInfo> list = new ArrayList<TaskInfo>();
            for (int i = 0; i < mDownloadTaskList.size(); ++i) {
                list.add(mDownloadTaskList.get(i));
            }

            msg = l.obtainMessage();
            msg.obj = list;
            msg.what = TaskInfo.UPDATE_ALL_RUNNING_TASK;
            msg.sendToTarget();
        }
    }

    /**
     * Unregistering stops the 10001 snapshots; a handler that was never registered is ignored.
     */
    void stopTaskProgressByHandler(Handler l) {
        if (l != null && mTaskUpdateListeners.contains(l)) {
            mTaskUpdateListeners.remove(l);
        }
    }

    private boolean mNeedShowAutoAccelerateToast;

    void setNeedShowAccelerateToast(boolean isShow) {
        mNeedShowAutoAccelerateToast = isShow;
    }

    /**
     * Aggregates recomputed on every polling pass and reset to zero by stopUpdateTaskTimer; read
     * through the getDownloading* and get*TotalSize getters.
     */
    private long mDownloadingTotalSpeed;
    private double mDownloadingAverProgress;
    private long mHadDLTotalSize = 0;
    private long mNeedDLTotalSize = 0;

    /**
     * Polling pass, run every 1500 ms by UpdateRunner on the work thread. For each running task it
     * pulls the native counters into the TaskInfo, splits speed and bytes into origin, high-speed
     * and LiXian shares, may start accelerators and adds to the totals. It then checks network
     * quality and pushes the running-task snapshot to progress listeners.
     */
    private void downloadTaskListUpdate() {
        List<TaskInfo> list = new ArrayList<TaskInfo>();
        long speed = 0;
        mHadDLTotalSize = 0;
        mNeedDLTotalSize = 0;
        for (int i = 0; i < mRunningTaskList.size(); i++) {
            TaskInfo t = mRunningTaskList.get(i);
            list.add(t);

            // A null from getAllTaskDownloadingInfo skips this task's update; the task stays in
            // the snapshot but is left out of the totals.
            TaskDownloadingInfo taskDownloadingInfo = getAllTaskDownloadingInfo(t.mTaskId);
            if (taskDownloadingInfo == null) {
                continue;
            }
            TaskLiXianInfo taskLiXianInfo = DownloadService.getInstance().getTaskLiXianInfo(t.mTaskId);
            // Without LiXian info the LiXian figures are reset, unless the task is holding state 2
            // from an earlier pass.
            if ((taskLiXianInfo == null) && (t.mLiXianAccelerateState != 2)) {
                t.mLiXianAccelerateErrorCode = -1;
                t.mLiXianAccelerateSpeed = 0;
                t.mLiXianAccelerateDownloadedSize = 0;
                t.mLiXianAccelerateResNum = 0;
                t.mLiXianAccelerateState = 0;
            }

            // The engine's origin byte count covers only the current run, so the size saved at the
            // last pause or load (mLastTimeTmpOriginSize) is added; the high-speed and LiXian byte
            // counts below get the same carry-over.
            t.mOriginalChannelDownloadedSize = taskDownloadingInfo.mOriginResDlBytes + t.mLastTimeTmpOriginSize;
            t.mOriginalChannelSpeed = taskDownloadingInfo.mOriginResSpeed;
            t.mDownloadSpeed = taskDownloadingInfo.mDownloadSpeed;
            t.mConnectedResourceCount = taskDownloadingInfo.mConnectedResourceCount;
            t.mAllResourceCount = taskDownloadingInfo.mAllResourceCount;
            t.mDownloadedSize = taskDownloadingInfo.mDownloadedDlBytes;
            // for sometimes file size is uncorrect
            if (t.mDownloadedSize > t.mFileSize) {
                t.mDownloadedSize = t.mFileSize;
            }

            // Progress is a whole percent: 30 MB of 120 MB gives 30*100/120 = 25. An unknown (0)
            // file size or nothing downloaded leaves it at 0, and the clamp above keeps it at or
            // below 100.
            t.mTaskProgress = 0;
            if (t.mFileSize > 0 && t.mDownloadedSize > 0) {
                t.mTaskProgress = (int) (t.mDownloadedSize * 100 / t.mFileSize);
            }
            t.mHighSpeedChannelErrorCode = taskDownloadingInfo.mVipAccelerateChannelErrorCode;
            t.mHighSpeedChannelSpeed = taskDownloadingInfo.mVipAccelerateChannelSpeed;
            t.mHighSpeedChannelDownloadedSize = taskDownloadingInfo.mVipAccelerateChannelDownloadedSize
                    + t.mLastHighSpeedChannelDownloadedSize;
            t.mHighSpeedChannelResNum = taskDownloadingInfo.mVipAccelerateChannelResNum;
            if (taskLiXianInfo != null) {
                t.mLiXianAccelerateErrorCode = taskLiXianInfo.mVipLiXianAccelerateErrorCode;
                t.mLiXianAccelerateSpeed = taskLiXianInfo.mVipLiXianAccelerateSpeed;
                t.mLiXianAccelerateDownloadedSize = taskLiXianInfo.mVipLiXianAccelerateDownloadedSize
                        + t.mLastLiXianAccelerateDownloadedSize;
                XLLog.log("liXianManager", "lastLiXianAccelerateDownloadedSize " + t.mLastLiXianAccelerateDownloadedSize);
                t.mLiXianAccelerateResNum = taskLiXianInfo.mVipLiXianAccelerateResNum;
            }

            XLLog.log("liXianManager", "downloadSpeed: " + t.mDownloadSpeed + " HighSpeed: " + t.mHighSpeedChannelSpeed
                    + " LiXianSpeed: " + t.mLiXianAccelerateSpeed + " orignSpeed:" + t.mOriginalChannelSpeed
                    + " p2pSpeed: "
                    + (t.mDownloadSpeed - t.mHighSpeedChannelSpeed - t.mOriginalChannelSpeed - t.mLiXianAccelerateSpeed));

            XLLog.log("liXianManager", "downloadSize: " + t.mDownloadedSize + " LiXianDownloadSize: "
                    + t.mLiXianAccelerateDownloadedSize + " HighDownloadSize: " + t.mHighSpeedChannelDownloadedSize
                    + " orignDownloadSize: " + t.mOriginalChannelDownloadedSize + " p2pDownloadSize "
                    + (t.mDownloadedSize - t.mHighSpeedChannelSpeed - t.mOriginalChannelDownloadedSize - t.mLiXianAccelerateDownloadedSize));
            // If the origin channel claims at least everything downloaded, for example 80 MB
            // against 75 MB, it is capped to 75 MB and the high-speed share is zeroed, so the
            // shares cannot add up to more than the total.
            if (t.mOriginalChannelDownloadedSize >= t.mDownloadedSize) {
                t.mOriginalChannelDownloadedSize = t.mDownloadedSize;
                t.mHighSpeedChannelDownloadedSize = 0;
            }

            if (!LoginHelper.getInstance().isLogged()) {
                t.mHighSpeedChannelState = 0;
                t.mHighSpeedChannelSpeed = 0;// 取消登录后，关掉高速通道,图标删除,速度为 0
            }
            // Once usable, the high-speed channel stays usable until a pause, success or failure
            // clears the flag in handleTaskStateChange; the LiXian flag is simply forced on in
            // every pass.
            if (!t.mHighSpeedChannelUseable) {
                if (isHighSpeedChannelUsable(t.mTaskId)) {
                    t.mHighSpeedChannelUseable = true;
                }
            }
            if (!t.mLiXianAccelerateUseable) {
                t.mLiXianAccelerateUseable = true;
            }

            // mIsHighSpeedDone becomes true when the auto setting is on and the user is VIP, or
            // was already set at creation or by nVipAccelerateTasks. The channel opens only while
            // its state is still 0, so later passes do not reopen it.
            if (t.mHighSpeedChannelUseable) {
                if (!t.mIsHighSpeedDone) {
                    t.mIsHighSpeedDone = SettingStateController.getInstance().getAutoHighSpeedChannel()
                            && LoginHelper.getInstance().isVip();
                }
                if ((t.mHighSpeedChannelState == 0) && t.mIsHighSpeedDone && LoginHelper.getInstance().isVip()) {
                    startVipAccelerateMode(t);
                }
            }
            if (t.mLiXianAccelerateUseable) {
                if (!t.mIsLiXianAccelerateDone) {
                    t.mIsLiXianAccelerateDone = SettingStateController.getInstance().getAutoLiXianAccelerate()
                            && LoginHelper.getInstance().isVip();
                }
                // LiXian acceleration starts when this task is marked in the LiXian preferences,
                // or when it is idle (state 0), flagged done and the user is VIP.
                if ((isUserDidLiXianAccelerate(t.mTaskId))
                        || ((t.mLiXianAccelerateState == 0) && t.mIsLiXianAccelerateDone && LoginHelper.getInstance()
                                .isVip())) {
                    startVipLiXianAccelerateMode(t);
                }
            }

            // The first time the engine reports channel state 2, it is recorded in the per-user
            // preferences, so later openings pass isPaid true through
            // isUserPayForHighSpeedChannel.
            if ((taskDownloadingInfo.mVipAccelerateChannelState == 2) && (t.mHighSpeedChannelState != 2)) {
                markUserPayForHighSpeedChannel(t.mTaskId, true);
                t.mHighSpeedChannelState = 2;

            }

            // Engine states 3 and 5 for the channel, and LiXian state 2, are mirrored only while
            // logged in; after logout the task shows state 0.
            if (taskDownloadingInfo.mVipAccelerateChannelState == 3) {
                if (!LoginHelper.getInstance().isLogged()) {
                    t.mHighSpeedChannelState = 0;
                } else {
                    t.mHighSpeedChannelState = 3;
                }
            }

            if ((taskLiXianInfo != null) && (taskLiXianInfo.mVipLiXianAccelerateState == 2)) {
                if (!LoginHelper.getInstance().isLogged()) {
                    t.mLiXianAccelerateState = 0;
                } else {
                    t.mLiXianAccelerateState = 2;
                }
            }

            if (taskDownloadingInfo.mVipAccelerateChannelState == 5) {
                if (!LoginHelper.getInstance().isLogged()) {
                    t.mHighSpeedChannelState = 0;// 提示前帐号过期，
                } else {
                    t.mHighSpeedChannelState = 5;// 提示帐号正在过期中通道仍然开着
                }
            }

            // Worked example: a total of 1000 with origin 300 and LiXian 200 leaves 500
            // accelerated. With a high-speed figure of 400, the remaining 100 is stored in
            // mAcceleratedChannelSpeed; a high-speed figure of 600 would be cut to 500 and the
            // stored value would be 0.
            t.mAcceleratedChannelSpeed = t.mDownloadSpeed - t.mOriginalChannelSpeed - t.mLiXianAccelerateSpeed;
            int lixianSpeed = t.mAcceleratedChannelSpeed - t.mHighSpeedChannelSpeed;
            if (lixianSpeed < 0) {
                lixianSpeed = 0;
                t.mHighSpeedChannelSpeed = t.mAcceleratedChannelSpeed;
            }
            t.mAcceleratedChannelSpeed = lixianSpeed;
            // Any accelerated speed implies at least one connected resource, and the total count
            // is raised to at least the connected count, so the figures never read 1 connected of
            // 0.
            if (t.mAcceleratedChannelSpeed > 0 && t.mConnectedResourceCount == 0) {
                t.mConnectedResourceCount = 1;
            }
            if (t.mAllResourceCount < t.mConnectedResourceCount) {
                t.mAllResourceCount = t.mConnectedResourceCount;
            }
            t.mAcceleratedChannelSpeed = t.mAcceleratedChannelSpeed > 0 ? t.mAcceleratedChannelSpeed : 0;

            // Accelerated bytes are whatever the origin channel did not supply, floored at 0.
            t.mAcceleratedChannelDownloadedSize = t.mDownloadedSize - t.mOriginalChannelDownloadedSize;
            t.mAcceleratedChannelDownloadedSize = t.mAcceleratedChannelDownloadedSize > 0 ? t.mAcceleratedChannelDownloadedSize
                    : 0;
            XLLog.log("liXianManager", "accelerateChannelSpeed: " + t.mAcceleratedChannelSpeed
                    + " AcceleratedChannelDownloadedSize: " + t.mAcceleratedChannelDownloadedSize);

            if (!t.mHasSpeed && t.mDownloadSpeed > 0) {
                t.mHasSpeed = true;
            }
            if (!t.mHasOrigionalSpeed && t.mOriginalChannelSpeed > 0) {
                t.mHasOrigionalSpeed = true;
            }

            // Running status 0 updates the peak speed and copies the file size that gettaskinfo
            // puts into the shared mTaskInfo for this task when it is non-zero.
            int task_running_status = gettaskrunningstatus(t.mTaskId);

            if (task_running_status == 0) {
                if (gettaskinfo(t.mTaskId) == 0 && 0 != mTaskInfo.mFileSize) {
                    t.mFileSize = mTaskInfo.mFileSize;
                }
                t.updateHighestSpeed(t.mDownloadSpeed);
            }

            speed = speed + t.mDownloadSpeed;

            // Totals cover every running task that had downloading info; tasks of 100 MB (40 done)
            // and 300 MB (60 done) give an average progress of 100/400 = 0.25.
            mNeedDLTotalSize += t.mFileSize;
            mHadDLTotalSize += t.mDownloadedSize;

            // 检查任意任务的CDN资源是否需要更新
            if (t.checkCanQueryCDNResource() && !t.checkIsQueryCDNNow()) {

                if (t.isQueryResources() || t.mDownloadSpeed == 0) {

                    XLLog.log("DownloadEngine", "task.cid = " + t.cid + " , task.gcid = " + t.gcid + " , need QUERY = "
                            + t.checkNeedToQueryCDN());

                    if (t.checkNeedToQueryCDN() && (!TextUtils.isEmpty(t.cid)) && (!TextUtils.isEmpty(t.gcid))) {
                    }
                } else {
                    t.setNeedQueryCDNStartTime(false, false);
                }

            }

            // The polling pass handles only running tasks, so the first argument is true; the
            // second says whether a network type has been set.
            t.checkLinkedResRare(true, mNetType != -1);

        }
        mDownloadingTotalSpeed = speed;
        // A zero total size gives 0 instead of dividing by zero.
        mDownloadingAverProgress = mNeedDLTotalSize == 0 ? 0 : mHadDLTotalSize * 1.0 / mNeedDLTotalSize;
        if (mBadNetworkListener != null) {
            // A result of -1 sends 10002 with arg1 1, a result of 1 sends it with arg1 0, and any
            // other result sends nothing.
            int type = mBadNetworkController.checkNetwork(list, mNetType);
            if (mBadNetworkListener != null) {
                Message msg;
                if (BadNetworkController.STATUS_BAD == type) {
                    msg = mBadNetworkListener.obtainMessage(TaskInfo.BAD_NETWORK, 1, 0);
                    msg.sendToTarget();
                } else if (BadNetworkController.STATUS_GOOD == type) {
                    msg = mBadNetworkListener.obtainMessage(TaskInfo.BAD_NETWORK, 0, 0);
                    msg.sendToTarget();
                }
            }
        }

        invokeTaskUpdate(list);

    }

    /**
     * Sends what 10001 to every progress listener. Each gets its own Message but the same list
     * object, so a change made by one listener is seen by the others. A null list means the
     * running tasks are snapshotted now. The Message from mWorkHandler only carries the values and
     * is never sent itself.
     */
    private void invokeTaskUpdate(List<TaskInfo> list) {
        int i;
        if (null == list) {
            list = new ArrayList<TaskInfo>();
            for (i = 0; i < mRunningTaskList.size(); i++) {
                list.add(mRunningTaskList.get(i));
            }
        }

        Message msg = mWorkHandler.obtainMessage();
        msg.obj = list;
        msg.what = TaskInfo.UPDATE_ALL_RUNNING_TASK;

        for (i = 0; i < mTaskUpdateListeners.size(); i++) {
            mTaskUpdateListeners.get(i).obtainMessage(msg.what, msg.arg1, msg.arg2, msg.obj).sendToTarget();
        }
    }

    /**
     * Returns the native getAllTasks result; while it runs, addTaskItem fills
     * mTempDownloadTaskList.
     */
    private int loadAllDownloadTasks() {
        return getAllTasks();
    }

    /**
     * Builds a TaskInfo for a task restored at startup. mTempDownloadTaskList is non-null only
     * inside engineStart around loadAllDownloadTasks, so a call at any other time throws
     * NullPointerException. Each task is inserted at index 0, so the list ends in reverse call
     * order, and it is also put into the finished/other partition.
     */
    int addTaskItem(int taskId, int taskState, String fileName, String filePath, String url, long downloadedSize,
            long fileSize, String cid, String cookie, boolean isFromLX, boolean isAccelerated, int task_type,
            long originResDownloadSize, long errcode, long createdTime) {
        TaskInfo t = new TaskInfo();
        t.mTaskId = taskId;
        t.mFileName = fileName;

        // Paths always end in '/', because onDeleteTasks builds full paths as mFilePath +
        // mFileName.
        if (!filePath.endsWith("/")) {
            filePath = filePath + "/";
        }

        t.mFilePath = filePath;
        t.mDownloadedSize = downloadedSize;
        t.mOriginalChannelDownloadedSize = downloadedSize;
        t.mFileSize = fileSize;
        t.mTaskState = taskState;
        t.mUrl = url;
        t.cid = cid;
        t.cookie = cookie;
        t.mTaskType = task_type;
        t.mTaskFailedCode = errcode;
        t.mStartTime = createdTime;
        XLLog.log("DownloadEngine", "taskurl[" + url + "]cid[" + cid + "]");

        AdditionInfoController.AdditionInfo info = AdditionInfoController.getInstance(mContext).readAdditionInfo(taskId);
        // Saved AdditionInfo restores the carried-over channel byte counts, the accelerator flags,
        // the ids, the poster and the seen flag; the stored cid fills in when the engine has none.
        if (info != null) {
            t.mOriginalChannelDownloadedSize = info.mOrginSize;
            t.mLastTimeTmpOriginSize = info.mOrginSize;
            t.mIsHighSpeedDone = info.isHighSpeedDone();
            t.mIsLiXianAccelerateDone = info.isLiXianAccelerateDone();
            t.mLastHighSpeedChannelDownloadedSize = info.mHighSpeedChannelDownloadSize;
            t.mLastLiXianAccelerateDownloadedSize = info.mLiXianAccelerateDownloadSize;
            if (t.cid == null) {
                t.cid = info.mCid;
            }
            t.gcid = info.mGcid;
            t.mPosterUrl = info.mPosterUrl;
            t.mSeen = info.mSeen;

            // A stored VOD flag is overwritten with 256 before being copied to the task, so every
            // task restored from saved info gets mCanVodFlag 256.
            info.mVodFlag = TaskInfo.FLAG_VOD_UNKNOWN;

            t.mCanVodFlag = info.mVodFlag;
            t.mRefUrl = info.mRefUrl;
        } else {
            // With no saved info, all downloaded bytes count as origin-channel bytes, and finished
            // tasks (state 3) are marked seen. The fresh AdditionInfo is kept only in memory; it
            // is not written here.
            t.mOriginalChannelDownloadedSize = downloadedSize;
            t.mLastTimeTmpOriginSize = downloadedSize;
            int seen = 0;
            if (TaskInfo.STATE_SUCCESS == taskState) {
                seen = 1;
                t.mSeen = 1;
            }
            info = new AdditionInfoController.AdditionInfo(taskId, 1, downloadedSize, seen, TaskInfo.FLAG_VOD_UNKNOWN);
            info.setHighSpeedInfo(0, SettingStateController.getInstance().getAutoHighSpeedChannel()
                    && LoginHelper.getInstance().isVip());
        }
        t.mAdditionInfo = info;
        t.mIsOperating = false;
        mTempDownloadTaskList.add(0, t);
        addTaskToFinishedOrOtherTasks(t, false);
        return 0;
    }

    /**
     * Adding the same Handler twice has no effect, and removing one that is not registered is
     * ignored.
     */
    public void addTaskStateChangedListener(Handler listener) {
        if (!mTaskStateChangedListeners.contains(listener)) {
            mTaskStateChangedListeners.add(listener);
        }
    }

    public void removeTaskStateChangedListener(Handler listener) {
        if (mTaskStateChangedListeners.contains(listener)) {
            mTaskStateChangedListeners.remove(listener);
        }
    }

    public void registerNotificationListener(Handler listener) {
    }

    void removeNotificationListener(Handler l) {
    }

    /**
     * Routes a bridge request to a thread: arg2 1 sends it to the work thread, 0 to the update
     * thread, and any other value drops it. what and arg1 travel in the Bundle and end in the
     * native sendMessageHandler on that thread; a handler that is still null drops the request.
     */
    void sendMessage(int what, int arg1, int arg2) {
        if (1 == arg2) {
            if (mWorkHandler != null) {
                Message msg = mWorkHandler.obtainMessage(JNI_BRIDGE);
                Bundle bundle = new Bundle();
                bundle.putInt("callBack", what);
                bundle.putInt("userData", arg1);
                msg.setData(bundle);

                msg.sendToTarget();
            }
        } else if (0 == arg2) {
            if (mUpdateHandler != null) {
                Message msg = mUpdateHandler.obtainMessage(JNI_BRIDGE);
                Bundle bundle = new Bundle();
                bundle.putInt("callBack", what);
                bundle.putInt("userData", arg1);
                msg.setData(bundle);

                msg.sendToTarget();
            }
        }
    }

    /**
     * Passes noForward true, so an id not yet in mDownloadTaskList returns -1 and nothing is
     * retried.
     */
    public int onTaskStateChangedNotify(int taskId, int taskState, long errcode) {
        return handleTaskStateChange(taskId, taskState, errcode, true);
    }

    /**
     * Applies a state change to the stored task: syncs mRunningTaskList, runs per-state work
     * (timing, AdditionInfo persistence, completion and failure notices, accelerator reset), moves
     * the task between the partitions and finally notifies through invokeTaskStateChange. Returns
     * 0 when the task was found and -1 otherwise.
     */
    private int handleTaskStateChange(int taskId, int taskState, long errcode, boolean noForward) {
        int index;
        int ret = -1;
        XLLog.log("DownloadEngine", "/****************taskStateChangedNotify********************");
        XLLog.log("DownloadEngine", "<TaskId, TaskState, ErrCode>-->" + "<" + taskId + ", " + taskState + ", " + errcode
                + ">");

        index = getTaskIndexByTaskId(taskId);
        // With noForward false, an unknown id is retried once on the update thread;
        // ForwordTaskRunner passes true itself, so a retry can never queue another.
        if (-1 == index) {

            // task not in the list yet: retry once on the update thread
            if (!noForward) {
                mUpdateHandler.post(new ForwordTaskRunner(taskId, taskState, errcode));
            }
            return ret;

        } else {

            TaskInfo task = mDownloadTaskList.get(index);

            int beforeState = -1;
            if (task != null) {

                // stopEngine and the deletion paths use the same monitor. A task joins the running
                // list only once, and its speed flags are cleared so the next polls recompute
                // them; any other state removes it.
                synchronized (mRunningTaskList) {
                    // running
                    if (taskState == TaskInfo.STATE_RUNNING) {
                        if (!mRunningTaskList.contains(task)) {
                            mRunningTaskList.add(task);
                            task.mHasSpeed = false;
                            task.mHasOrigionalSpeed = false;
                            task.mNeedAutoAccelerate = true;
                        }
                    } else {
                        mRunningTaskList.remove(task);

                        task.mHasSpeed = false;
                        task.mHasOrigionalSpeed = false;
                    }
                }

                // The old state is captured before it is overwritten, so listeners receive both
                // the old and the new state.
                beforeState = task.mTaskState;
                task.mTaskState = taskState;

                String STATE = null;

                switch (taskState) {
                case TaskInfo.STATE_WAITING:
                    STATE = "WAITING";
                    break;
                case TaskInfo.STATE_RUNNING:
                    STATE = "RUNNING";
                    task.enterTaskTiming();
                    setOriginalMode(taskId, 0);
                    if (isHighSpeedChannelUsable(taskId)) {
                        task.mHighSpeedChannelUseable = true;
                    }
                    task.mLiXianAccelerateUseable = true;

                    task.setNeedQueryCDNStartTime(true, true);

                    break;
                case TaskInfo.STATE_PAUSED:
                    STATE = "PAUSED";
                    task.exitTaskTiming();

                    task.syncAdditionInfo();

                    // A paused task's origin bytes are capped at its downloaded bytes, then
                    // persisted and kept as mLastTimeTmpOriginSize, which the polling pass adds to
                    // the engine's per-run origin count after a resume.
                    if (task.mDownloadedSize < task.mOriginalChannelDownloadedSize) {
                        task.mOriginalChannelDownloadedSize = task.mDownloadedSize;
                    }

                    AdditionInfoController.getInstance(null).writeAdditionInfo(task.mAdditionInfo);
                    task.mLastTimeTmpOriginSize = task.mOriginalChannelDownloadedSize;
                    // Pause, success and failure all reset both accelerator states to 0 and mark
                    // both unusable; the next switch to running re-evaluates usability.
                    task.mHighSpeedChannelState = 0;
                    task.mLiXianAccelerateState = 0;
                    task.mHighSpeedChannelUseable = false;
                    task.mLiXianAccelerateUseable = false;
                    break;
                case TaskInfo.STATE_SUCCESS:
                    STATE = "SUCCESS";
                    XLFileTypeUtil.getFileCategoryTypeByName(task.mFileName);
                    XLLog.log("DownloadEngine", task.mFileName + "   downloaded");
                    task.exitTaskTiming();
                    task.syncAdditionInfo();
                    AdditionInfoController.getInstance(null).writeAdditionInfo(task.mAdditionInfo);
                    // The final name, size and downloaded bytes are refreshed from the engine
                    // through the shared mTaskInfo before the completion handler is told; arg2
                    // carries the task id here, while the failure message leaves arg2 at 0.
                    if (gettaskinfo(taskId) == 0) {
                        task.mFileName = mTaskInfo.mFileName;
                        task.mFileSize = mTaskInfo.mFileSize;
                        task.mDownloadedSize = mTaskInfo.mDownloadedSize;
                    }
                    if (mOnTaskCompletedHandler != null) {
                        Message m = mOnTaskCompletedHandler.obtainMessage();
                        m.what = MSG_ONE_TASK_COMPLETED;
                        m.arg1 = taskState;
                        m.arg2 = task.mTaskId;
                        m.obj = task;
                        m.sendToTarget();
                    }

                    task.mHighSpeedChannelState = 0;
                    task.mLiXianAccelerateState = 0;
                    task.mHighSpeedChannelUseable = false;
                    task.mLiXianAccelerateUseable = false;
                    handleFileByTaskSuccess(task);
                    break;
                case TaskInfo.STATE_FAILED:
                    STATE = "FAILED";
                    task.exitTaskTiming();
                    task.syncAdditionInfo();
                    AdditionInfoController.getInstance(null).writeAdditionInfo(task.mAdditionInfo);
                    task.mHighSpeedChannelState = 0;
                    task.mLiXianAccelerateState = 0;
                    task.mHighSpeedChannelUseable = false;
                    task.mLiXianAccelerateUseable = false;
                    task.mTaskFailedCode = errcode;
                    // Failure code 130 while no network is available is rewritten to 40000;
                    // setNetType later restarts exactly the tasks with code 40000 once the network
                    // type becomes 1.
                    if (task.mTaskFailedCode == TaskInfo.NO_PIPE_RESOURCE_DOWNLOAD_FAILED) {
                        if (!NetHelper.isNetworkAvailable(mContext)) {
                            task.mTaskFailedCode = TaskInfo.NO_NETWORK;
                        }
                    }

                    if (mOnTaskCompletedHandler != null) {
                        Message m = mOnTaskCompletedHandler.obtainMessage();
                        m.what = MSG_ONE_TASK_COMPLETED;
                        m.arg1 = taskState;
                        m.obj = task;
                        m.sendToTarget();
                    }
                    break;
                case TaskInfo.STATE_DELETED:
                    STATE = "DELETED";
                    break;
                default:
                    STATE = "UNKNOWN";
                }

                // The first argument is true only for state 1.
                task.checkLinkedResRare(taskState == TaskInfo.STATE_RUNNING, mNetType != -1);

                // Reaching state 3 moves the task into the finished partition. Any other state
                // moves a finished task back to the head of the others list and, if it moved,
                // reports a one-element list with beadd true.
                if (TaskInfo.STATE_SUCCESS == taskState) {
                    removeTaskFromOthersToFinished(task);
                } else {
                    boolean changed = removeTaskFromFinishedToOthers(task);
                    if (changed) {
                        if (mOnTaskListSizeChangedListener != null) {
                            ArrayList<TaskInfo> list = new ArrayList<TaskInfo>(1);
                            list.add(task);
                            mOnTaskListSizeChangedListener.onChanged(list, true);
                        }

                    }
                }

                XLLog.log("DownloadEngine", "taskId = " + taskId + ",taskState = " + STATE);
                XLLog.log("DownloadEngine", "mIsOperating = " + task.mIsOperating);
                invokeTaskStateChange(taskState, errcode, task, beforeState);

            }

            ret = 0;
            XLLog.log("DownloadEngine", "*****************taskStateChangedNotify*******************/");
        }

        return ret;
    }

    private static final int MSG_ONE_TASK_COMPLETED = 108;

    private void handleFileByTaskSuccess(TaskInfo task) {
    }

    /**
     * Updates the stored name and pushes a fresh running-task snapshot; returns -1 when the id is
     * unknown.
     */
    public int onTaskFileNameChangedNotify(int taskId, String fileName) {
        int index;
        int ret = -1;

        index = getTaskIndexByTaskId(taskId);

        if (-1 != index) {
            TaskInfo task = mDownloadTaskList.get(index);

            if (task != null) {
                XLLog.log("DownloadEngine", "fileName = " + fileName);
                task.mFileName = fileName;
                ret = 0;
                invokeTaskUpdate(null);
            }
        }

        return ret;

    }

    /**
     * For an unknown id the event applies to the shared mTaskInfo, provided gettaskinfo succeeds.
     * Event 1 refreshes cid and gcid from the engine and persists the AdditionInfo before the
     * null-cid check, so a null cid is still written and -1 is returned; other event types just
     * return 0.
     */
    public int onEventNotify(int taskId, int eventType) {
        int ret = -1;

        XLLog.log("DownloadEngine", "onEventNotify, eventType = " + eventType);
        int index = getTaskIndexByTaskId(taskId);
        TaskInfo task;
        if (-1 == index) {
            int infoRet = gettaskinfo(taskId);
            if (infoRet != 0 || mTaskInfo == null) {
                return ret;
            }
            task = mTaskInfo;
        } else {
            task = mDownloadTaskList.get(index);
        }
        if (1 == eventType) {
            String cid = getTaskTcid(taskId);
            task.gcid = gettaskgcid(taskId);
            task.cid = cid;
            task.syncAdditionInfo();
            AdditionInfoController.getInstance(mContext).writeAdditionInfo(task.mAdditionInfo);
            if (cid == null) {
                XLLog.log("DownloadEngine", "onEventNotify: null cid");
                ret = -1;

                return ret;
            }

            if (task != null) {
                XLFileTypeUtil.getFileCategoryTypeByName(task.mFileName);
            }
        }
        XLLog.log("DownloadEngine", "onEventNotify success");
        ret = 0;
        return ret;

    }

    /**
     * Order matters: state listeners first, then the progress snapshot, then the poll timer and
     * Wi-Fi lock are switched by getRunningTaskCount, which counts waiting (0) and running (1)
     * tasks. Pausing the last running task with none waiting stops polling and releases the lock.
     */
    private void invokeTaskStateChange(int taskState, long errcode, TaskInfo task, int beforeState) {
        for (int j = 0; j < mTaskStateChangedListeners.size(); j++) {
            XLLog.log("DownloadEngine", "taskStateChangedNotify:" + mTaskStateChangedListeners + ", " + taskState
                    + ": " + errcode);

            mTaskStateChangedListeners.get(j).obtainMessage(TaskInfo.TASK_STATE_CHANGED_NOTIFY, beforeState, taskState, task)
                    .sendToTarget();
        }
        if (mOnTaskStateChangedListener != null) {
            mOnTaskStateChangedListener.onChanged(task, taskState, errcode);
        }
        XLLog.log("testtaskstatechange", "fe---:" + beforeState + "new---:" + taskState + "name---:" + task.mFileName);

        invokeTaskUpdate(null);
        if (getRunningTaskCount() == 0) {
            stopUpdateTaskTimer();
            releaseLock();
        } else {
            startUpdateTaskTimer();
            acquireLock();
        }
    }

    /**
     * Completes startup. It sends the 'what' given to startEngine to the handler given there,
     * drops that handler and sets mInit; from then on getTaskList returns the list and net-type
     * messages reach the engine. The handler is cleared, so this path can run only once per
     * startEngine.
     */
    public int onNetworkChangedNotify(int before, int after) {
        XLLog.log("DE", "onNetworkChangedNotify");
        mInitHandler.obtainMessage(mInitWhat).sendToTarget();
        mInitHandler = null;
        mInit = true;
        return 0;
    }

    /**
     * Logs and forwards every login result to LoginHelper; always returns 0.
     */
    public int loginCallBackNotify(int event, int errcode, int level, int paid_id, int member_type,
            int currentAccount, String userId, String sessionId, String portraitPath, String nickName,
            String expireDate, String jumpkey) {
        System.out.println("login event=" + event + ",errCode=" + errcode);
        XLLog.log("DownloadEngine", "loginCallBackNotify,event=" + event + ",errCode=" + errcode + ",level=" + level
                + ",paid_id=" + paid_id + ",member_type=" + member_type + ",userId=" + userId
                + ",port=" + portraitPath + ",nickName=" + nickName + ",expierDate=" + expireDate);
        LoginHelper.getInstance().onUserLoginCompleted(event, errcode, level, paid_id, member_type, userId,
                sessionId, portraitPath, nickName, expireDate, currentAccount, jumpkey);

        return 0;
    }

    public int logoutCallBackNotify(int event, int errcode) {
        XLLog.log("logout", "logout event=" + event + ",errCode=" + errcode);
        LoginHelper.getInstance().onUserLogoutCompleted(event, errcode);
        return 0;
    }

    /**
     * Only MEMBER_REFRESH_EVENT results reach LoginHelper; other events are only logged.
     */
    public int refreshCallBackNotify(int event, int errcode, int member_type, int level, int paidId,
            int currentAccount, String expireDate) {
        XLLog.log("refresh", "refreshCallBackNotify-event=" + event + ",errCode=" + errcode + ",member_type="
                + member_type + ",level=" + level + ",paidId=" + paidId + ",expireDate=" + expireDate);
        if (MEMBER_REFRESH_EVENT == event) {
            LoginHelper.getInstance().onCompletedRefreshUserInfo(errcode, member_type, level, paidId,
                    currentAccount, expireDate);
        }
        return 0;
    }

    public int pingCallBackNotify(int event, int errcode) {
        System.out.println("ping event=" + event + ",errCode=" + errcode);
        LoginHelper.getInstance().onPingCompleted(event, errcode);
        return 0;
    }

    /**
     * Stores the raw type in mNetType, but the message for the engine turns 0 into 1:
     * setNetType(0) ends in etmSetNetType(ETM_NT_WLAN) and setNetType(2) in ETM_UNKNOWN_NET.
     * Pending ETM_SET_NET_TYPE messages are removed first so only the latest type applies; before
     * startup the message is delayed by 1000 ms.
     */
    public void setNetType(int netType) {

        mNetType = netType;
        if (netType == 0)
            netType = 1;
        XLLog.log("DownloadEngine", "here to deNetType[" + netType + "]");
        mWorkHandler.removeMessages(ETM_SET_NET_TYPE);
        Message msg = mWorkHandler.obtainMessage(ETM_SET_NET_TYPE, netType, 0);

        if (mInit) {
            msg.sendToTarget();
        } else {
            mWorkHandler.sendMessageDelayed(msg, 1000);
        }

        // When the raw type is 1, tasks that failed with 40000 are marked as operating and resumed
        // in one batch. The anonymous Handler is created on the calling thread's looper; on result
        // 97 it clears the operating flags and refreshes listeners.
        if (1 == mNetType) {

            // restart tasks that failed because the network was unavailable
            List<Integer> list = new ArrayList<Integer>();
            for (TaskInfo t : mDownloadTaskList) {
                if (t.mTaskFailedCode == TaskInfo.NO_NETWORK) {
                    list.add(t.mTaskId);
                    t.mIsOperating = true;
                }
            }

            if (mInit && !list.isEmpty()) {
                startTasks(list, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {

                        if (TaskInfo.START_TASKS == msg.what) {
                            TaskInfo.BatchOperationResult result = (TaskInfo.BatchOperationResult) msg.obj;

                            handleBatchOperatingResult(result);

                            invokeTaskUpdate(null);

                        }

                    }
                });
            }

        }
    }

    /**
     * Clears mIsOperating for every id in both the failed and the succeeded list, so each task can
     * be operated on again whatever the outcome.
     */
    private void handleBatchOperatingResult(TaskInfo.BatchOperationResult result) {

        List<Integer> failed = result.mFailedList;

        List<TaskInfo> tasks = mDownloadTaskList;
        for (Integer a : failed) {
            for (int i = 0; i < tasks.size(); i++) {
                TaskInfo task = tasks.get(i);
                if (task.mTaskId == a) {
                    task.mIsOperating = false;
                }
            }
        }

        List<Integer> success = result.mSuccessList;

        tasks = mDownloadTaskList;
        for (Integer a : success) {
            for (int i = 0; i < tasks.size(); i++) {
                TaskInfo task = tasks.get(i);
                if (task.mTaskId == a) {
                    task.mIsOperating = false;
                }
            }
        }

    }

    String getHomePath() {
        return this.mSystemPath;
    }

    /**
     * Quits the work looper, which ends the download_engine thread; messages still queued there
     * are not processed.
     */
    void release() {
        if (mWorkHandler != null) {
            mWorkHandler.getLooper().quit();
        }
    }

    /**
     * Queues startup on the work thread. engineStart stores the handler and 'what', and they are
     * used only when onNetworkChangedNotify arrives; a null mWorkHandler drops the request.
     */
    void startEngine(Handler l, int what) {
        if (mWorkHandler != null) {
            mWorkHandler.obtainMessage(DOWNLOAD_ENGINE_INIT, what, 0, l).sendToTarget();
        }
    }

    /**
     * On the calling thread, running tasks have their timing closed and their AdditionInfo written
     * before shutdown is queued for the work thread, which runs what is already queued, uninit
     * last, and then ends.
     */
    void stopEngine(Handler l, int what) {
        synchronized (mRunningTaskList) {
            for (TaskInfo t : mRunningTaskList) {
                if (t != null) {
                    if (t.mTaskState == TaskInfo.STATE_RUNNING) {
                        t.exitTaskTiming();
                        t.syncAdditionInfo();
                        AdditionInfoController.getInstance(mContext).writeAdditionInfo(t.mAdditionInfo);
                    }
                }
            }
        }
        if (mWorkHandler != null) {
            mWorkHandler.obtainMessage(DOWNLOAD_ENGINE_UNINIT, what, 0, l).sendToTarget();
            mLooper.quitSafely();
        }
    }

    /**
     * Startup order on the work thread: copy the asset config files, set backup parameters, init
     * the engine with this object and the system path, request WLAN mode, hand over the download
     * path, then load stored tasks into a temporary list for the update thread. A channel id of
     * "0x1A" parses as hex 26; an id that is not a valid number throws NumberFormatException.
     */
    private void engineStart(Handler initHandler, int initWhat) {
        mInitHandler = initHandler;
        mInitWhat = initWhat;
        int radix = 10;
        String strPartner = AppConfig.getChannelId();
        if (strPartner.startsWith("0x")) {
            radix = 16;
            strPartner = strPartner.substring(2);
        }
        String strProductId = AppConfig.getProductId();

        metCopy();
        int deResult = setBackupParam(Integer.valueOf(strProductId), true, null);
        XLLog.log(TAG, "func engineStart : result = " + deResult);

        init(mContext, this, mSystemPath, AppConfig.getVersion(), Integer.valueOf(strPartner, radix),
                Integer.valueOf(strProductId));

        // mInit is still false here, so setEtmNetType(1) only queues a retry every 1000 ms until
        // startup completes.
        setEtmNetType(1);

        setdownloadpath(mDownloadPath);

        mTempDownloadTaskList = new ArrayList<TaskInfo>();

        loadAllDownloadTasks();
        // The list object passes to the update thread and the field is cleared, so later
        // addTaskItem calls cannot change what the update thread adds.
        mUpdateHandler.obtainMessage(DOWNLOAD_ENGINE_INIT, mTempDownloadTaskList).sendToTarget();
        mTempDownloadTaskList = null;

        XLLog.log("DE", "engineStarted");
        XLLog.log(TAG, mInit + "");

        String version = AppConfig.getVersion();

        XLLog.log("length", version);
        version = version.trim();

        // Version packing example: "3.2.1" gives (3<<24) + (2<<16) + (1<<8) = 50462976, that is
        // 0x03020100, with the low byte 0. The version needs at least three numeric dot-separated
        // parts, otherwise parsing throws.
        String[] strVersions = version.split("\\.");

        XLLog.log("length", strVersions.length + "");

        // pack major.minor.build into the upper three bytes
        int client_ver = 0;
        client_ver += (Integer.parseInt(strVersions[0]) << 24);
        client_ver += (Integer.parseInt(strVersions[1]) << 16);
        client_ver += (Integer.parseInt(strVersions[2]) << 8);

        setHighSpeedChannelBusinessFlag(0x10, client_ver);

    }

    /**
     * Clears mInit first, so net-type updates fall back to delayed retries, then stops polling and
     * uninitialises the engine.
     */
    private void engineStop() {

        mInit = false;
        XLLog.log(TAG, mInit + "");
        mWorkHandler.removeCallbacks(mUpdateRunner);
        uninit();

    }

    /**
     * Counts waiting, running, paused and failed tasks (states 0, 1, 2, 4); finished (3) and
     * deleted (5) tasks are excluded.
     */
    int getUnfinishedTaskCount() {

        TaskInfo task;

        int count = 0;

        for (int i = 0; i < mDownloadTaskList.size(); i++) {
            task = mDownloadTaskList.get(i);

            if (task.mTaskState == TaskInfo.STATE_WAITING || TaskInfo.STATE_RUNNING == task.mTaskState
                    || TaskInfo.STATE_PAUSED == task.mTaskState || TaskInfo.STATE_FAILED == task.mTaskState) {
                count++;
            }
        }
        return count;
    }

    /**
     * Waiting tasks count as running here, so the poll timer and the Wi-Fi lock stay on while
     * anything is queued.
     */
    int getRunningTaskCount() {
        TaskInfo task;
        int count = 0;
        for (int i = 0; i < mDownloadTaskList.size(); i++) {
            task = mDownloadTaskList.get(i);

            if (task.mTaskState == TaskInfo.STATE_WAITING || TaskInfo.STATE_RUNNING == task.mTaskState) {
                count++;
            }
        }
        return count;
    }

    /**
     * Only state 1 is included, and each entry is a new TaskInfo built from the stored one, so the
     * caller's list holds separate objects.
     */
    public List<TaskInfo> getRunningTasks() {
        List<TaskInfo> list = new ArrayList<TaskInfo>();
        for (int i = 0; i < mDownloadTaskList.size(); i++) {
            TaskInfo t = mDownloadTaskList.get(i);

            if (TaskInfo.STATE_RUNNING == t.mTaskState) {
                list.add(new TaskInfo(t));
            }
        }

        return list;
    }

    /**
     * Only records the request; the task is created later on the work thread after getDelayTime's
     * spacing delay, and true is returned regardless. The listener gets 100 with the new id or 101
     * with the error code in arg1; listernerWhat travels in arg2.
     */
    boolean createDownloadTaskByUrl(String url, String fileName, long fileSize, String refUrl, String cookie,
            boolean isManualStart, int reportType, String twoDimensionCode, int listernerWhat, String posterImageUrl,
            Handler listener) {
        XLLog.log(TAG, url + "start download  " + fileName);
        TaskInfo task = new TaskInfo();
        task.mTempFileSize = fileSize;
        task.mUrl = url;
        task.mRefUrl = refUrl;
        task.mFileName = fileName;
        task.cookie = cookie;
        task.mIsManualStart = isManualStart;
        task.mTaskReportType = reportType;
        task.mXlTwoDimensionCodeFrom = twoDimensionCode;
        task.mListener = listener;
        task.mPosterUrl = posterImageUrl;

        Message msg = mWorkHandler.obtainMessage(CREATE_DOWNLOAD_TASK_BY_URL, task);
        msg.arg2 = listernerWhat;
        long delay = getDelayTime();
        mWorkHandler.sendMessageDelayed(msg, delay);
        return true;
    }

    /**
     * Same flow as the URL create, but the work thread calls createtaskbycid, or createtaskbygcid
     * when cid is null and a gcid was set; the file size is set directly instead of as
     * mTempFileSize.
     */
    boolean createDownloadTaskByCid(String url, String fileName, String cookie, String cid, long filesize,
            boolean isManualStart, int reportType, String twoDimensionCode, int listernerWhat, String posterImageUrl,
            Handler listener) {
        TaskInfo task = new TaskInfo();
        task.mUrl = url;
        task.mFileName = fileName;
        task.cookie = cookie;
        task.cid = cid;
        task.mFileSize = filesize;
        task.mTaskReportType = reportType;
        task.mXlTwoDimensionCodeFrom = twoDimensionCode;
        task.mListener = listener;

        task.mIsManualStart = isManualStart;

        task.mPosterUrl = posterImageUrl;
        Message msg = mWorkHandler.obtainMessage(CREATE_DOWNLOAD_TASK_BY_CID, task);
        msg.arg2 = listernerWhat;
        long delay = getDelayTime();
        mWorkHandler.sendMessageDelayed(msg, delay);
        return true;
    }

    /**
     * Only a gcid is set here, so createDownloadTask takes the gcid path whenever cid stays null.
     */
    boolean createDownloadTaskByGcid(String url, String fileName, String cookie, String gcid, long filesize,
            boolean isManualStart, int reportType, String twoDimensionCode, int listernerWhat, String posterImageUrl,
            Handler listener) {

        TaskInfo task = new TaskInfo();
        task.mUrl = url;
        task.mFileName = fileName;
        task.cookie = cookie;
        task.gcid = gcid;
        task.mFileSize = filesize;
        task.mTaskReportType = reportType;
        task.mXlTwoDimensionCodeFrom = twoDimensionCode;
        task.mListener = listener;
        task.mIsManualStart = isManualStart;
        task.mPosterUrl = posterImageUrl;
        Message msg = mWorkHandler.obtainMessage(CREATE_DOWNLOAD_TASK_BY_GCID, task);
        msg.arg2 = listernerWhat;

        long delay = getDelayTime();
        mWorkHandler.sendMessageDelayed(msg, delay);

        return true;
    }

    /**
     * Work-thread creation. The native call is chosen from the URL scheme or the cid/gcid, then a
     * fresh TaskInfo is built from the request plus the engine's scratch output (mTaskId,
     * mFileName, mTaskInfo) and posted to the update thread: 100 with arg1 the task id on success,
     * 101 with arg1 the error code on failure, arg2 listernerWhat.
     */
    private void createDownloadTask(TaskInfo info, boolean isUrl, int listernerWhat) {
        int ret = -1;

        // High-speed auto-start is decided at creation from the setting and VIP status; LiXian
        // acceleration always starts off.
        if (SettingStateController.getInstance().getAutoHighSpeedChannel() && LoginHelper.getInstance().isVip()) {
            info.mIsHighSpeedDone = true;
        } else {
            info.mIsHighSpeedDone = false;
        }
        info.mIsLiXianAccelerateDone = false;
        int task_type = TaskInfo.ETT_URL;
        boolean isNameNull = false;

        boolean isSupportMagnet = true;

        if (isUrl) {
            // add patch to support url with blanks
            info.mUrl = info.mUrl.trim();
            // The trimmed URL is stored back on the request, but the %20 replacement applies only
            // to the local copy passed to the engine.
            String url = info.mUrl.replace(" ", "%20");
            if (info.mFileName == null || info.mFileName.equals("")) {
                isNameNull = true;
            }

            if (url.startsWith("thunder://")) {
                if (url.endsWith("/")) {
                    url = (String) url.subSequence(0, url.length() - 1);
                }
                String tmp = decodeBase64(url);
                if (tmp != null) {
                    url = tmp;
                }
            }
            // ed2k links become task type 4; magnet and all other links are type 0. A long magnet
            // link without '&' is kept whole.
            if (url.startsWith("ed2k://")) {
                task_type = TaskInfo.EETT_EMULE;
            } else if (url.startsWith("magnet:?")) {
                task_type = TaskInfo.ETT_URL;

                // magnet urls of 512 chars or more are cut at the first '&'
                if (url.length() >= 512) {
                    int index = url.indexOf("&");
                    if (-1 != index) {
                        url = url.substring(0, index);
                    } else {
                        isSupportMagnet = false;
                    }
                }

                // adjust url from magnet to http
                url = MAGNET_TASK_PREFIX + url;
            } else {
                task_type = TaskInfo.ETT_URL;
            }

            if (task_type == TaskInfo.ETT_BT_MAGNET && isSupportMagnet) {
                ret = createtaskbyurl_ex(url, mDownloadPath, info.mFileName, info.mRefUrl, info.cookie, false,
                        isNameNull, task_type, info.mIsManualStart);
            } else {
                ret = createtaskbyurl_ex(url, mDownloadPath, info.mFileName, info.mRefUrl, info.cookie, false,
                        isNameNull, task_type, info.mIsManualStart);
            }
        } else {
            // The gcid call is used only when cid is null and gcid is set; otherwise the cid call
            // is made, even when cid is null too.
            if ((null == info.cid) && (null != info.gcid)) {
                ret = createtaskbygcid_ex(info.gcid, mDownloadPath, info.mFileName, info.cookie, info.mUrl, false,
                        info.mIsManualStart);
            } else {
                ret = createtaskbycid_ex(info.cid, mDownloadPath, info.mFileName, info.cookie, info.mUrl, false,
                        info.mIsManualStart);
            }
        }
        TaskInfo t = new TaskInfo();
        t.mListener = info.mListener;
        t.mTaskType = task_type;
        t.mFileName = mFileName;
        t.mTempFileSize = info.mTempFileSize;
        t.mUrl = info.mUrl;
        t.mRefUrl = info.mRefUrl;
        t.cookie = info.cookie;
        t.cid = info.cid;
        t.gcid = info.gcid;
        t.mFilePath = mDownloadPath;
        t.mHighSpeedChannelState = 0;
        t.mIsHighSpeedDone = info.mIsHighSpeedDone;
        t.mIsLiXianAccelerateDone = info.mIsLiXianAccelerateDone;
        t.mLiXianAccelerateState = 0;

        t.mTaskReportType = info.mTaskReportType;
        t.mXlTwoDimensionCodeFrom = info.mXlTwoDimensionCodeFrom;
        t.mPosterUrl = info.mPosterUrl;

        int what;

        if (0 != ret) {
            // For result 102409 the id in mTaskId and that task's name are still attached, so the
            // listener can identify the task although 101 is reported.
            if (TaskInfo.TASK_ALREADY_EXIST == ret) {
                t.mTaskId = mTaskId;
                if (gettaskinfo(mTaskId) == 0) {
                    t.mFileName = mTaskInfo.mFileName;
                }
            }
            what = TaskInfo.ADD_TASK_FAILED;
        } else {
            if (null != t.mPosterUrl && t.mPosterUrl.length() > 0) {

            }
            int taskId = mTaskId;
            t.mTaskId = mTaskId;
            t.mIsOperating = false;
            if (gettaskinfo(mTaskId) == 0) {
                t.mStartTime = mTaskInfo.mStartTime;
                t.mFileName = mTaskInfo.mFileName;
                t.mFileSize = mTaskInfo.mFileSize;
                XLLog.log("Name", "Id: " + t.mTaskId + " " + t.mFileName);
            }
            // The fallback start time is in seconds since the epoch.
            if (0 == t.mStartTime) {
                t.mStartTime = System.currentTimeMillis() / 1000;
            }
            what = TaskInfo.ADD_TASK_SUCCESS;
            ret = taskId;
        }
        Message msgResult = mUpdateHandler.obtainMessage(what, ret, listernerWhat, t);
        msgResult.sendToTarget();

    }

    /**
     * Update-thread half of creation. For 100 the task goes to the head of mDownloadTaskList,
     * takes its engine state, and gets a persisted AdditionInfo and a list-size notice; a task
     * already running or finished goes through handleTaskStateChange so timer, partitions and
     * listeners catch up. For 101 only the listener is told, and its reference is then dropped.
     */
    private void onCreateTask(Message msg) {
        TaskInfo task = (TaskInfo) msg.obj;
        if (TaskInfo.ADD_TASK_SUCCESS == msg.what) {
            mDownloadTaskList.add(0, task);
            task.mTaskState = getTaskState(task.mTaskId);
            // A task the engine reports as failed right away gets its failure code from
            // gettaskinfo and a state notice with previous state -1.
            if (task.mTaskState == TaskInfo.STATE_FAILED) {
                if (gettaskinfo(task.mTaskId) == 0) {
                    task.mTaskFailedCode = mTaskInfo.mTaskFailedCode;
                    invokeTaskStateChange(task.mTaskState, task.mTaskFailedCode, task, -1);
                }
            }

            addTaskToFinishedOrOtherTasks(task, false);

            AdditionInfoController.AdditionInfo info = new AdditionInfoController.AdditionInfo(task.mTaskId, 1,
                    task.mOriginalChannelDownloadedSize, 0, task.mCanVodFlag);
            info.setHighSpeedInfo(0, task.mIsHighSpeedDone);

            info.setLiXianAccelerateInfo(0, task.mIsLiXianAccelerateDone);
            info.mPosterUrl = task.mPosterUrl;
            AdditionInfoController.getInstance(mContext).writeAdditionInfo(info);
            task.mAdditionInfo = info;
            if (mOnTaskListSizeChangedListener != null) {
                mOnTaskListSizeChangedListener.onChanged(mDownloadTaskList, true);
            }
            if (TaskInfo.STATE_RUNNING == task.mTaskState || TaskInfo.STATE_SUCCESS == task.mTaskState) {
                handleTaskStateChange(task.mTaskId, task.mTaskState, 0, true);
            }

        }

        if (task.mListener != null) {

            // arg2 passes on listernerWhat from the request.
            task.mListener.obtainMessage(msg.what, msg.arg1, msg.arg2, task).sendToTarget();
            task.mListener = null;

        }
    }

    /**
     * Returns the position in mDownloadTaskList or -1; positions shift when tasks are created or
     * deleted, so an index is only meaningful right away.
     */
    private int getTaskIndexByTaskId(int taskId) {
        int index = -1;
        for (int i = 0; i < mDownloadTaskList.size(); i++) {
            TaskInfo t = mDownloadTaskList.get(i);
            if (t.mTaskId == taskId) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * The reply is 104 when paused or 105 when the id is unknown or the pause failed, with arg1
     * the native result and obj the task.
     */
    boolean pauseDownloadTask(int taskId, Handler listener) {
        Message msg = mWorkHandler.obtainMessage(PAUSE_DOWNLOAD_TASK);
        msg.arg1 = taskId;
        msg.obj = listener;
        msg.sendToTarget();
        return true;
    }

    /**
     * Same as pauseDownloadTask, but isAppear is echoed back in the reply's arg2.
     */
    boolean pauseToResumeDownloadTask(int taskId, int isAppear, Handler listener) {
        Message msg = mWorkHandler.obtainMessage(PAUSE_DOWNLOAD_TASK);
        msg.arg1 = taskId;
        msg.arg2 = isAppear;
        msg.obj = listener;
        msg.sendToTarget();
        return true;
    }

    /**
     * All or nothing: if any task is being operated on, running or waiting, nothing starts and
     * false is returned; otherwise every non-finished task is resumed. One paused and one failed
     * task with nothing running start together.
     */
    boolean startAllTasksIfAllPaused() {
        ArrayList<TaskInfo> list = new ArrayList<TaskInfo>();

        TaskInfo task = null;
        for (int i = 0; i < mDownloadTaskList.size(); ++i) {
            task = mDownloadTaskList.get(i);
            if (task.mIsOperating || (task.mTaskState == TaskInfo.STATE_RUNNING) || (task.mTaskState == TaskInfo.STATE_WAITING)) {
                list.clear();
                break;
            } else if (task.mTaskState != TaskInfo.STATE_SUCCESS) {
                list.add(task);
            }
        }

        return list.isEmpty() ? false : startTasks(list);
    }

    /**
     * Marks each task as operating and queues START_ALL_TASKS with their ids; the caller's list is
     * cleared. Returns false only for a null or empty list, and nothing reports back.
     */
    boolean startTasks(List<TaskInfo> taskList) {

        TaskInfo task;
        ArrayList<Integer> list = new ArrayList<Integer>();
        if (taskList == null || taskList.isEmpty()) {
            return false;
        }

        for (int i = 0; i < taskList.size(); ++i) {
            task = taskList.get(i);
            if (task != null) {
                task.mIsOperating = true;
                list.add(task.mTaskId);
            }
        }
        taskList.clear();

        if (!list.isEmpty()) {
            Message msg = mWorkHandler.obtainMessage(START_ALL_TASKS, list);
            msg.sendToTarget();
        }

        return true;
    }

    /**
     * Resumes each id still in mDownloadTaskList, refreshes its state on success and clears
     * mIsOperating either way; unknown ids are skipped.
     */
    private void nStartAllTasks(Message msg) {
        ArrayList<Integer> list = (ArrayList<Integer>) msg.obj;

        for (int j = 0; j < list.size(); j++) {
            int taskId = list.get(j);

            TaskInfo task = null;
            for (int i = 0; i < mDownloadTaskList.size(); ++i) {
                TaskInfo t = mDownloadTaskList.get(i);
                if (taskId == t.mTaskId) {
                    task = t;
                    break;
                }
            }

            if (task != null) {
                if (resumetask_ex(taskId) == 0) {
                    task.mTaskState = getTaskState(taskId);
                }
                task.mIsOperating = false;
            }

        }
    }

    boolean startTasks(List<Integer> taskList, Handler listener) {

        XLLog.log(TAG, "startTasks size = " + taskList.size());
        if (taskList != null) {

            TaskInfo task = null;
            for (int i = 0; i < taskList.size(); ++i) {
                int taskid = taskList.get(i);

                for (int j = 0; j < mDownloadTaskList.size(); ++j) {
                    TaskInfo t = mDownloadTaskList.get(j);
                    if (taskid == t.mTaskId) {
                        task = t;
                        break;
                    }
                }
                if (task != null) {
                    task = null;
                }
            }
        }

        // The ids are copied, so the caller may reuse its list; the listener later gets 97 with
        // the failure count in arg1 and a BatchOperationResult in obj.
        Message msg = mWorkHandler.obtainMessage(START_DOWNLOAD_TASKS);
        StartTasks tasks = new StartTasks();
        tasks.mList = new ArrayList<Integer>(taskList);
        tasks.mListener = listener;
        msg.obj = tasks;
        msg.sendToTarget();

        return true;
    }

    /**
     * Resumes each id and sorts it into the success or failure list; the reply 97 carries the
     * number of failures in arg1.
     */
    private void nStartTasks(Message msg) {
        StartTasks operationTasks = (StartTasks) msg.obj;
        ArrayList<Integer> list = operationTasks.mList;

        TaskInfo.BatchOperationResult result = new TaskInfo.BatchOperationResult();
        result.mFailedList = new ArrayList<Integer>();
        result.mSuccessList = new ArrayList<Integer>();

        int ret;
        int taskId;
        int length = list.size();
        int i;
        int failedTimes = 0;
        TaskInfo task;
        for (i = 0; i < length; ++i) {
            taskId = list.get(i);

            task = null;
            for (int j = 0; j < mDownloadTaskList.size(); ++j) {
                TaskInfo t = mDownloadTaskList.get(j);
                if (taskId == t.mTaskId) {
                    task = t;
                    break;
                }
            }
            if (task == null) {
                result.mFailedList.add(taskId);
                failedTimes++;
            } else {
                ret = resumetask_ex(taskId);
                if (ret != 0) {
                    failedTimes++;
                    result.mFailedList.add(taskId);
                } else {
                    result.mSuccessList.add(taskId);
                }
            }
        }

        if (operationTasks.mListener != null) {
            operationTasks.mListener.obtainMessage(TaskInfo.START_TASKS, failedTimes, -1, result).sendToTarget();
        }
    }

    public boolean pauseTasks(List<Integer> taskList, Handler listener) {

        XLLog.log(TAG, "taskIdList size = " + taskList.size());
        if (taskList != null) {

            TaskInfo task = null;
            for (int i = 0; i < taskList.size(); ++i) {
                int taskid = taskList.get(i);

                for (int j = 0; j < mDownloadTaskList.size(); ++j) {
                    TaskInfo t = mDownloadTaskList.get(j);
                    if (taskid == t.mTaskId) {
                        task = t;
                        break;
                    }
                }
                if (task != null) {
                    task = null;
                }
            }
        }

        // The ids are copied; the listener later gets 98 with the failure count in arg1 and a
        // BatchOperationResult in obj.
        Message msg = mWorkHandler.obtainMessage(PAUSE_DOWNLOAD_TASKS);
        PauseTasks tasks = new PauseTasks();
        tasks.mList = new ArrayList<Integer>(taskList);
        tasks.mListener = listener;
        msg.obj = tasks;
        msg.sendToTarget();

        return true;
    }

    /**
     * Tasks in states other than 0 and 1 go into neither list. Running tasks paused in the second
     * pass are inserted at the head of the success list, so waiting task 1 and running tasks 2 and
     * 3 give [3, 2, 1].
     */
    private void nPauseTasks(Message msg) {
        PauseTasks operationTasks = (PauseTasks) msg.obj;
        ArrayList<Integer> list = operationTasks.mList;

        TaskInfo.BatchOperationResult result = new TaskInfo.BatchOperationResult();
        result.mFailedList = new ArrayList<Integer>();
        result.mSuccessList = new ArrayList<Integer>();

        int ret;
        int taskId;
        int length = list.size();
        int i;
        int failedTimes = 0;
        TaskInfo task;
        // waiting tasks first, then running ones
        for (i = 0; i < length; ++i) {
            taskId = list.get(i);

            task = null;
            for (int j = 0; j < mDownloadTaskList.size(); ++j) {
                TaskInfo t = mDownloadTaskList.get(j);
                if (taskId == t.mTaskId) {
                    task = t;
                    break;
                }
            }
            if (task == null) {
                failedTimes++;
                result.mFailedList.add(taskId);
            } else if (task.mTaskState == TaskInfo.STATE_WAITING) {
                ret = pausetask_ex(taskId);
                if (ret != 0) {
                    failedTimes++;
                    result.mFailedList.add(taskId);
                } else {
                    result.mSuccessList.add(taskId);
                }
            }
        }

        for (i = 0; i < length; ++i) {
            taskId = list.get(i);

            task = null;
            for (int j = 0; j < mDownloadTaskList.size(); ++j) {
                TaskInfo t = mDownloadTaskList.get(j);
                if (taskId == t.mTaskId) {
                    task = t;
                    break;
                }
            }

            if (task != null && TaskInfo.STATE_RUNNING == task.mTaskState) {
                ret = pausetask_ex(taskId);
                if (ret != 0) {
                    result.mFailedList.add(taskId);
                    failedTimes++;
                } else {
                    result.mSuccessList.add(0, taskId);
                }
            }
        }

        if (operationTasks.mListener != null) {
            operationTasks.mListener.obtainMessage(TaskInfo.PAUSE_TASKS, failedTimes, -1, result).sendToTarget();
        }
    }

    /**
     * The ids are copied. As deletion proceeds the listener gets 113 per task (arg1 index, arg2
     * total), then 99 with the failure count and the list of deleted TaskInfo objects.
     */
    public boolean deleteTasks(List<Integer> taskList, boolean isDeleteFile, Handler listener) {
        Message msg = mWorkHandler.obtainMessage(DELETE_DOWNLOAD_TASKS);
        DeleteTasks tasks = new DeleteTasks();
        tasks.mList = new ArrayList<Integer>(taskList);
        tasks.mListener = listener;
        tasks.mIsDeleteFile = isDeleteFile;

        msg.obj = tasks;
        msg.sendToTarget();

        return true;
    }

    public boolean setAllTasksIntoAccelerateChannel() {
        Message msg = mWorkHandler.obtainMessage(ACCELERATE_DOWNLOAD_TASKS);
        msg.sendToTarget();
        return true;
    }

    /**
     * Handled on the work thread by nVipLiXianAccelerateTasks, which only sets and persists flags;
     * the polling pass starts the acceleration.
     */
    public boolean setAllTasksIntoVipLiXianAccelerate() {
        Message msg = mWorkHandler.obtainMessage(VIP_LIXIAN_ACCELERATE_DOWNLOAD_TASKS);
        msg.sendToTarget();
        return true;

    }

    /**
     * Handled by nVipAccelerateTasks, which only sets and persists flags; the polling pass opens
     * the channel for a VIP user.
     */
    public boolean setAllTasksIntoVipAccelerateChannel() {
        Message msg = mWorkHandler.obtainMessage(VIP_ACCELERATE_DOWNLOAD_TASKS);
        msg.sendToTarget();
        return true;

    }

    /**
     * Work thread: each task is destroyed through the engine, and for BT tasks (type 1) the
     * torrent path is read before destruction. The torrent file is removed only when its path lies
     * inside DownloadConfig's torrent temp directory. Results go to the update thread as 99, with
     * arg1 the failure count and arg2 1 when files were deleted.
     */
    private void nDeleteTasks(Message msg) {
        DeleteTasks operationTasks = (DeleteTasks) msg.obj;

        ArrayList<Integer> list = operationTasks.mList;
        boolean isDeleteFile = operationTasks.mIsDeleteFile;
        ArrayList<TaskInfo> deleteTaskList = new ArrayList<TaskInfo>();

        operationTasks.mDeleteTaskList = deleteTaskList;

        int ret;
        int taskId;
        int length = list.size();
        int i;
        TaskInfo task;
        int failedTimes = 0;

        for (i = 0; i < length; ++i) {
            taskId = list.get(i);
            task = null;
            for (int j = 0; j < mDownloadTaskList.size(); ++j) {
                TaskInfo t = mDownloadTaskList.get(j);
                if (taskId == t.mTaskId) {
                    task = t;
                    break;
                }
            }
            if (task != null) {
                String torrentPath = null;
                if (task.mTaskType == TaskInfo.EETT_BT) {
                    torrentPath = gettorrentpath(taskId);
                }
                XLLog.log(TAG, "deleting fileName = " + task.mFileName);
                if (operationTasks.mListener != null) {
                    operationTasks.mListener.obtainMessage(TaskInfo.DELETING_TASKS, i, length, task).sendToTarget();
                }
                ret = destroytask_ex(taskId, isDeleteFile);

                if (ret != 0) {
                    failedTimes++;
                } else {
                    deleteTaskList.add(task);
                    if (task.mTaskType == TaskInfo.EETT_BT) { // delete torrents if exists
                        if (torrentPath != null && torrentPath.contains(DownloadConfig.getTorrentTmpDir(mContext))) {
                            try {
                                File file = new File(torrentPath);
                                if (file.exists() && file.isFile()) {
                                    file.delete();
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
        }

        mUpdateHandler.obtainMessage(TaskInfo.DELETE_TASKS, failedTimes, isDeleteFile ? 1 : 0, operationTasks)
                .sendToTarget();
    }

    /**
     * Update thread: for each deleted task the AdditionInfo is dropped, the task leaves every
     * list, its state becomes 5 and its LiXian mark is cleared, and size and state listeners are
     * told; the listener then gets 99 with arg1 the failure count.
     */
    private void onDeleteTasks(Message msg) {

        DeleteTasks operationTasks = (DeleteTasks) msg.obj;

        ArrayList<String> list = new ArrayList<String>();
        for (TaskInfo t : operationTasks.mDeleteTaskList) {
            AdditionInfoController.getInstance(mContext).deleteAdditionInfo(t.mTaskId);
            if (0 != msg.arg2) {

                list.add(t.mFilePath + t.mFileName);
            }

            try {
                mDownloadTaskList.remove(t);
            } catch (Exception e) {
            }
            removeTaskInFinishedOrOtherTasks(t);
            synchronized (mRunningTaskList) {
                mRunningTaskList.remove(t);
            }

            t.mTaskState = TaskInfo.STATE_DELETED;

            if (mOnTaskListSizeChangedListener != null) {
                mOnTaskListSizeChangedListener.onChanged(mDownloadTaskList, false);
            }
            markUserDoLiXianAccelerate(t.mTaskId, false);
            invokeTaskStateChange(TaskInfo.STATE_DELETED, -1, t, -1);
        }
        if (!list.isEmpty()) {

        }

        if (operationTasks.mListener != null) {
            operationTasks.mListener.obtainMessage(TaskInfo.DELETE_TASKS, msg.arg1, -1,
                    operationTasks.mDeleteTaskList).sendToTarget();
        }
    }

    /**
     * Only marks eligible tasks (not finished, not deleted, high-speed state not 3) as wanting
     * high speed and persists the flag; tasks already marked are skipped. The channel opens in a
     * later polling pass for a VIP user.
     */
    private void nVipAccelerateTasks() {
        for (int i = 0; i < mDownloadTaskList.size(); ++i) {
            TaskInfo task = mDownloadTaskList.get(i);
            if (task != null) {
                if ((task.mHighSpeedChannelState != 3) && (TaskInfo.STATE_DELETED != task.mTaskState)
                        && (TaskInfo.STATE_SUCCESS != task.mTaskState)) {

                    if (task.mIsHighSpeedDone) {
                        continue;
                    } else {
                        task.mIsHighSpeedDone = true;
                        task.syncAdditionInfo();
                        AdditionInfoController.getInstance(mContext).writeAdditionInfo(task.mAdditionInfo);
                    }
                }
            }
        }
    }

    /**
     * LiXian counterpart of nVipAccelerateTasks; tasks whose LiXian state is 2 are left alone.
     */
    private void nVipLiXianAccelerateTasks() {
        for (int i = 0; i < mDownloadTaskList.size(); ++i) {
            TaskInfo task = mDownloadTaskList.get(i);
            if (task != null) {
                if ((task.mLiXianAccelerateState != 2) && (TaskInfo.STATE_DELETED != task.mTaskState)
                        && (TaskInfo.STATE_SUCCESS != task.mTaskState)) {

                    if (task.mIsLiXianAccelerateDone) {
                        continue;
                    } else {
                        task.mIsLiXianAccelerateDone = true;
                        task.syncAdditionInfo();
                        AdditionInfoController.getInstance(mContext).writeAdditionInfo(task.mAdditionInfo);
                    }
                }
            }
        }
    }

    /**
     * Collects waiting and running tasks; the listener gets 98 as with pauseTasks.
     */
    boolean pauseAllDownloadTasks(Handler listener) {

        ArrayList<Integer> list = new ArrayList<Integer>();
        for (TaskInfo task : mDownloadTaskList) {
            if ((TaskInfo.STATE_RUNNING == task.mTaskState) || (task.mTaskState == TaskInfo.STATE_WAITING)) {
                list.add(task.mTaskId);
            }
        }
        return pauseTasks(list, listener);
    }

    /**
     * The reply Message comes from mWorkHandler's pool and is retargeted at the listener; without
     * a listener nothing is sent. Only waiting or running tasks are paused, and any other state is
     * reported as a failure with -1.
     */
    private void pauseDownloadTaskByTaskId(int taskId, int isAppear, Handler listener) {
        int i;

        Message result = mWorkHandler.obtainMessage();
        result.arg2 = isAppear;
        i = getTaskIndexByTaskId(taskId);
        if (-1 == i) {
            result.what = TaskInfo.PAUSE_TASK_FAILED;
            result.arg1 = -1;
            if (listener != null) {
                result.setTarget(listener);
                result.sendToTarget();
            }
        } else {
            TaskInfo task = mDownloadTaskList.get(i);
            XLLog.log("AndyYang", "pauseDownloadTaskByTaskId Task State = " + task.mTaskState);
            int ret = -1;
            if (task.mTaskState == TaskInfo.STATE_WAITING || task.mTaskState == TaskInfo.STATE_RUNNING) {
                ret = pausetask_ex(taskId);

            }
            if (ret != 0) {
                result.what = TaskInfo.PAUSE_TASK_FAILED;
            } else {
                result.what = TaskInfo.PAUSE_TASK_SUCCESS;
            }

            result.obj = task;
            result.arg1 = ret;
            if (listener != null) {
                result.setTarget(listener);
                result.sendToTarget();
            }
        }
    }

    boolean resumeDownloadTask(int taskId, Handler listener) {
        Message msg = mWorkHandler.obtainMessage(RESUME_DOWNLOAD_TASK);
        msg.arg1 = taskId;
        msg.obj = listener;
        msg.sendToTarget();
        return true;
    }

    /**
     * The reply is 106 on success and 107 on failure or an unknown id (arg1 -1). Only paused or
     * failed tasks (2, 4) are resumed; any other state replies -1.
     */
    private void resumeDownloadTaskByTaskId(int taskId, Handler listener) {
        int i;

        Message result = mWorkHandler.obtainMessage();
        i = getTaskIndexByTaskId(taskId);
        if (-1 == i) {
            result.what = TaskInfo.RESUME_TASK_FAILED;
            result.arg1 = -1;
            result.obj = null;
            if (listener != null) {
                result.setTarget(listener);
                result.sendToTarget();
            }
        } else {
            TaskInfo task = mDownloadTaskList.get(i);

            if (mDownloadPath != null) {
                FileUtil.ensureDir(mDownloadPath);
            }

            int ret = -1;
            if ((task.mTaskState == TaskInfo.STATE_PAUSED) || (task.mTaskState == TaskInfo.STATE_FAILED)) {

                // For task types other than 1 and 7, a non-zero result from istaskfilesexist
                // resets the carried-over origin, high-speed and LiXian byte counts, so the
                // statistics restart from zero along with the file.
                if ((TaskInfo.EETT_BT != task.mTaskType) && (TaskInfo.ETT_BT_MAGNET != task.mTaskType)) {
                    int resSuccess = istaskfilesexist(task.mTaskId);
                    if (resSuccess != 0) {
                        task.mLastHighSpeedChannelDownloadedSize = 0;
                        task.mLastLiXianAccelerateDownloadedSize = 0;
                        task.mLastTimeTmpOriginSize = 0;
                    }
                }
                ret = resumetask_ex(taskId);
            }

            if (ret != 0) {
                result.what = TaskInfo.RESUME_TASK_FAILED;
            } else {
                result.what = TaskInfo.RESUME_TASK_SUCCESS;
            }

            result.arg1 = ret;
            result.obj = task;
            if (listener != null) {
                result.setTarget(listener);
                result.sendToTarget();
            }
        }
    }

    /**
     * A placeholder TaskInfo carries only the id and the listener; isDelFile 1 also deletes the
     * downloaded files.
     */
    boolean deleteDownloadTask(int taskId, int isDelFile, Handler listener) {
        Message msg = mWorkHandler.obtainMessage(DELETE_DOWNLOAD_TASK);

        TaskInfo task = new TaskInfo();
        task.mTaskId = taskId;
        task.mListener = listener;

        msg.arg1 = taskId;
        msg.arg2 = isDelFile;
        msg.obj = task;
        msg.sendToTarget();
        return true;

    }

    /**
     * An unknown id is answered at once with 7, arg1 -1 and arg2 the id; otherwise the engine
     * result goes to the update thread as 7 with arg1 the result.
     */
    private void deleteDownloadTaskByTaskId(int taskId, int isDelFile, TaskInfo task) {
        int ret;
        int i;
        i = getTaskIndexByTaskId(taskId);
        if (-1 == i) {
            if (task.mListener != null) {
                task.mListener.obtainMessage(TaskInfo.DELETE_TASK, -1, taskId, null).sendToTarget();
            }
        } else {
            ret = destroytask_ex(taskId, isDelFile == 1);

            mUpdateHandler.obtainMessage(TaskInfo.DELETE_TASK, ret, -1, task).sendToTarget();

        }
    }

    /**
     * Looks the task up again, since the list may have changed after the work thread ran. On
     * result 0 the task is removed everywhere, the listener gets 7 with the stored task and state
     * listeners get state 5 with that task.
     */
    private void onDeleteTask(Message msg) {
        TaskInfo task;
        int i;
        int ret = msg.arg1;

        task = (TaskInfo) msg.obj;
        i = getTaskIndexByTaskId(task.mTaskId);
        if (-1 == i) {
            invokeTaskStateChange(TaskInfo.STATE_DELETED, ret, task, -1);
        } else {
            TaskInfo t = mDownloadTaskList.get(i);
            if (ret == 0) {
                AdditionInfoController.getInstance(mContext).deleteAdditionInfo(t.mTaskId);
                try {
                    mDownloadTaskList.remove(t);
                } catch (Exception e) {
                }
                removeTaskInFinishedOrOtherTasks(t);
                synchronized (mRunningTaskList) {
                    mRunningTaskList.remove(t);
                }
                t.mTaskState = TaskInfo.STATE_DELETED;

                if (mOnTaskListSizeChangedListener != null) {
                    mOnTaskListSizeChangedListener.onChanged(mDownloadTaskList, false);
                }

                if (task.mListener != null) {
                    task.mListener.obtainMessage(TaskInfo.DELETE_TASK, ret, task.mTaskId, t).sendToTarget();
                }
                invokeTaskStateChange(TaskInfo.STATE_DELETED, ret, t, -1);
            }
        }
    }

    int getTaskState(int taskId) {
        return gettaskstate(taskId);
    }

    /**
     * The new path applies to tasks created afterwards; the native engine receives a download path
     * only in engineStart.
     */
    void setDownloadPath(String path) {
        if (!path.endsWith("/")) {
            path = path + "/";
        }
        mDownloadPath = path;
        FileUtil.ensureDir(path);
    }

    /**
     * A second call while polling is active does nothing; the first pass runs as soon as the work
     * thread reaches it.
     */
    private void startUpdateTaskTimer() {
        if (mUpdateRunner == null) {
            mUpdateRunner = new UpdateRunner();
            mWorkHandler.post(mUpdateRunner);
            mBadNetworkController.enter();
        }
    }

    /**
     * Also zeroes the totals, so the getters report no stale speed or progress after the last task
     * stops.
     */
    private void stopUpdateTaskTimer() {
        mWorkHandler.removeCallbacks(mUpdateRunner);
        mUpdateRunner = null;
        mBadNetworkController.exit();
        mHadDLTotalSize = 0;
        mNeedDLTotalSize = 0;
        mDownloadingAverProgress = 0;
        mDownloadingTotalSpeed = 0;
    }

    String getDownloadTaskUrl(int task_id) {
        return getdownloadurl(task_id);
    }

    String getfilecidbyPath(String filePath) {
        return getfilecid(filePath);
    }

    int addUrlToList(int url_id, int url_type, int file_type, int status, long size, String name, String url) {
        return 1;
    }

    TorrentSeedInfo[] getTorrentSeedInfo(String torrentPath, int encodeMode) {
        return getTorrentSeedInfos(torrentPath, encodeMode);
    }

    /**
     * The native result is not checked; true is always returned.
     */
    boolean createBtSubFile(int task_id, int[] subFileIndexs) {
        createBtSubTask(task_id, subFileIndexs);
        return true;
    }

    /**
     * Queued like URL creates but without the getDelayTime spacing; the listener gets 100 or 101
     * through onCreateTask.
     */
    boolean createBtTaskByTorrent(String torrentPath, String fileName, String cookie, int[] filesSelected,
            boolean isManualStart, int listernerWhat, Handler listener) {
        BtTaskInfo taskInfo = new BtTaskInfo();
        taskInfo.mTorrentPath = torrentPath;
        taskInfo.mFileName = fileName;
        taskInfo.mCookie = cookie;
        taskInfo.mFileSelected = filesSelected;
        taskInfo.mIsManualStart = isManualStart;
        taskInfo.mListener = listener;
        Message msg = mWorkHandler.obtainMessage(CREATE_BT_TASK, taskInfo);
        msg.arg2 = listernerWhat;
        msg.sendToTarget();
        return true;
    }

    private int createBtSubTask(int taskId, int[] fileIndexArray) {
        setBtDownLoadFile(taskId, fileIndexArray);
        return 0;
    }

    public int forcePauseTask(int taskId) {
        return pausetask_ex(taskId);
    }

    public int forceResumeTask(int taskId) {
        return resumetask_ex(taskId);
    }

    /**
     * Work thread: creates a BT task from a torrent and posts 100 (arg1 the new id, task type 1)
     * or 101 (arg1 the error) to the update thread, with listernerWhat in arg2. Always returns 0.
     */
    private int createBtTask(BtTaskInfo taskInfo, int listernerWhat) {
        String torrentPath = taskInfo.mTorrentPath;
        String downloadPath = mDownloadPath;
        String fileName = taskInfo.mFileName;
        String cookie = taskInfo.mCookie;
        int[] filesSelected = taskInfo.mFileSelected;
        boolean manualStart = taskInfo.mIsManualStart;
        int ret = createBtTask_ex(torrentPath, downloadPath, fileName, cookie, filesSelected, false, manualStart);
        TaskInfo t = new TaskInfo();
        t.mFileName = fileName;
        t.mFilePath = mDownloadPath;
        t.mListener = taskInfo.mListener;
        t.mTaskId = mTaskId;
        if (SettingStateController.getInstance().getAutoHighSpeedChannel() && LoginHelper.getInstance().isVip()) {
            t.mIsHighSpeedDone = true;
        } else {
            t.mIsHighSpeedDone = false;
        }
        t.mIsLiXianAccelerateDone = false;
        int what;
        if (ret != 0) {
            what = TaskInfo.ADD_TASK_FAILED;
        } else {
            t.mIsOperating = false;
            t.mTaskId = mTaskId;
            if (gettaskinfo(mTaskId) == 0) {
                t.mFileName = mTaskInfo.mFileName;
                t.mFileSize = mTaskInfo.mFileSize;
                t.mStartTime = mTaskInfo.mStartTime;
            }
            if (0 == t.mStartTime) {
                t.mStartTime = System.currentTimeMillis() / 1000;
            }
            t.mTaskId = mTaskId;
            t.mTaskType = TaskInfo.EETT_BT;
            what = TaskInfo.ADD_TASK_SUCCESS;
            ret = t.mTaskId;
        }
        mUpdateHandler.obtainMessage(what, ret, listernerWhat, t).sendToTarget();
        return 0;
    }

    // copies the bundled ed2k/dht/kad config files from assets into the system path once
    private void metCopy() {
        // A file is copied only when it does not exist yet and createNewFile succeeds, so an
        // existing file, even one left incomplete by an earlier IOException, is never rewritten; a
        // system directory that cannot be created skips the copy.
        String[] emts = { "server.met", "dht.cfg", "kad.cfg" };
        for (int i = 0; i < emts.length; i++) {
            File file = new File(mSystemPath + emts[i]);
            BufferedInputStream fin = null;
            BufferedOutputStream fos = null;
            try {
                File systemPath = new File(mSystemPath);
                if ((!systemPath.exists() && !systemPath.mkdirs()) || file.exists() || !file.createNewFile()) {
                    continue;
                }
                AssetManager am = mContext.getAssets();
                fin = new BufferedInputStream(am.open(emts[i]));
                fos = new BufferedOutputStream(new FileOutputStream(file));
                byte[] b = new byte[1024];
                int length;
                while (-1 != (length = fin.read(b))) {
                    fos.write(b, 0, length);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fin != null) {
                    try {
                        fin.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private void startOrStopTaskTimer(boolean bRefresh) {
        if (getRunningTaskCount() == 0) {
            stopUpdateTaskTimer();
            if (bRefresh) {
                invokeTaskUpdate(null);
            }
        } else {
            startUpdateTaskTimer();
        }
    }

    /**
     * Sets mIsHighSpeedDone even when the channel is not usable, so the polling pass opens it once
     * it becomes usable; returns -1 in that case.
     */
    public int startVipAccelerateMode(TaskInfo task) {
        task.mIsHighSpeedDone = true;
        return task.mHighSpeedChannelUseable ? doStartHighSpeedChannel(task) : -1;
    }

    /**
     * LiXian counterpart: the done flag is set first, and the acceleration starts only when
     * usable, otherwise -1.
     */
    public int startVipLiXianAccelerateMode(TaskInfo task) {
        task.mIsLiXianAccelerateDone = true;
        return task.mLiXianAccelerateUseable ? doStartLiXianAccelerate(task) : -1;
    }

    /**
     * State 1 marks the channel as opening; the engine result is returned, and the isPaid flag
     * comes from the per-user preference.
     */
    private int doStartHighSpeedChannel(TaskInfo task) {
        task.mHighSpeedChannelState = 1;
        return openHighSpeedChannel(task.mTaskId, 0, isUserPayForHighSpeedChannel(task.mTaskId));
    }

    /**
     * State 3 holds during the request. An unmarked task gets a service request and becomes 1 (and
     * marked) on success or 2 on refusal; a marked task goes to 1 with no new request. Always
     * returns -1.
     */
    private int doStartLiXianAccelerate(TaskInfo task) {
        task.mLiXianAccelerateState = 3;
        if (!isUserDidLiXianAccelerate(task.mTaskId)) {
            if (DownloadService.getInstance().startVipLiXianAccelerate(null, task.mTaskId) == 0) {
                markUserDoLiXianAccelerate(task.mTaskId, true);
                task.mLiXianAccelerateState = 1;
            } else {
                task.mLiXianAccelerateState = 2;
            }
        } else {
            task.mLiXianAccelerateState = 1;
        }
        return -1;
    }

    /**
     * Sends 10000 with an empty list to each progress listener, after the loaded tasks have been
     * added to mDownloadTaskList.
     */
    private void invokeTasksLoadCompleted() {
        List<TaskInfo> list = new ArrayList<TaskInfo>();
        Message msg = mWorkHandler.obtainMessage();
        msg.obj = list;
        msg.what = TaskInfo.LOAD_TASKS_FINISH;
        for (int i = 0; i < mTaskUpdateListeners.size(); i++) {
            mTaskUpdateListeners.get(i).obtainMessage(msg.what, msg.arg1, msg.arg2, msg.obj).sendToTarget();
        }
    }

    /**
     * Update-thread dispatcher: 100/101 creation results, 7 and 99 deletion results, 109/110/112
     * BT file lists, DOWNLOAD_ENGINE_INIT loaded tasks, and the native bridge.
     */
    private void createUpdateHandler() {
        mUpdateHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                XLLog.log("UpdateHandler", "start :" + msg.toString());
                switch (msg.what) {
                case TaskInfo.DELETE_TASK: {
                    onDeleteTask(msg);
                    break;
                }
                case TaskInfo.DELETE_TASKS: {
                    onDeleteTasks(msg);
                    break;
                }
                case TaskInfo.ADD_TASK_SUCCESS:
                case TaskInfo.ADD_TASK_FAILED: {
                    onCreateTask(msg);
                    break;
                }
                case TaskInfo.GET_BTTASK_FILES_SUCCESS:
                case TaskInfo.GET_BTTASK_FILES_FAILED:
                case TaskInfo.GET_BTTASK_TORRENT_NOTEXISTS: {
                    onGetBTTaskFileList(msg);
                    break;
                }
                case DOWNLOAD_ENGINE_INIT: {
                    List<TaskInfo> tempList = (List<TaskInfo>) msg.obj;
                    // Loaded tasks are appended whatever mInit is, but listeners are told only
                    // when startup has already completed.
                    mDownloadTaskList.addAll(tempList);
                    if (mInit) {
                        if (mOnTaskListSizeChangedListener != null) {
                            mOnTaskListSizeChangedListener.onChanged(mDownloadTaskList, false);
                        }
                        invokeTasksLoadCompleted();
                    }
                    XLLog.log("DE", "handle engineStarted");
                    break;
                }
                case JNI_BRIDGE: {
                    Bundle bundle = msg.getData();
                    sendMessageHandler(bundle.getInt("callBack"), bundle.getInt("userData"));
                    break;
                }
                default:
                    break;
                }
                XLLog.log("UpdateHandler", "end :" + msg.toString());
            }
        };
    }

    private class MessageThread extends Thread {
        public MessageThread() {
            super("download_engine");
        }

        @Override
        public void run() {
            // The Looper is prepared before the Handler is created, so the Handler binds to this
            // thread.
            Looper.prepare();
            mLooper = Looper.myLooper();
            mWorkHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    XLLog.log("WorkHandler", "start :" + msg.toString());
                    switch (msg.what) {
                    case CREATE_DOWNLOAD_TASK_BY_URL: {

                        createDownloadTask((TaskInfo) msg.obj, true, msg.arg2);
                        break;
                    }
                    case CREATE_DOWNLOAD_TASK_BY_CID: {

                        createDownloadTask((TaskInfo) msg.obj, false, msg.arg2);
                        break;
                    }
                    case CREATE_DOWNLOAD_TASK_BY_GCID: {

                        createDownloadTask((TaskInfo) msg.obj, false, msg.arg2);
                        break;
                    }
                    case PAUSE_DOWNLOAD_TASK: {

                        pauseDownloadTaskByTaskId(msg.arg1, msg.arg2, (Handler) msg.obj);
                        break;
                    }
                    case RESUME_DOWNLOAD_TASK: {

                        resumeDownloadTaskByTaskId(msg.arg1, (Handler) msg.obj);
                        break;
                    }
                    case DELETE_DOWNLOAD_TASK: {

                        deleteDownloadTaskByTaskId(msg.arg1, msg.arg2, (TaskInfo) msg.obj);
                        break;
                    }
                    case PAUSE_DOWNLOAD_TASKS: {

                        nPauseTasks(msg);
                        break;
                    }
                    case START_DOWNLOAD_TASKS: {

                        nStartTasks(msg);
                        break;
                    }
                    case DELETE_DOWNLOAD_TASKS: {

                        nDeleteTasks(msg);
                        break;
                    }
                    case ACCELERATE_DOWNLOAD_TASKS:
                    case VIP_ACCELERATE_DOWNLOAD_TASKS: {

                        nVipAccelerateTasks();
                        break;
                    }
                    case VIP_LIXIAN_ACCELERATE_DOWNLOAD_TASKS: {

                        nVipLiXianAccelerateTasks();
                        break;
                    }
                    case INIT_VOD_SERVER:
                    case UNINIT_VOD_SERVER: {

                        if (msg.obj instanceof CDNEngineTaskInfo) {
                            addPeerResourceExecute((CDNEngineTaskInfo) msg.obj);
                        }
                        break;
                    }
                    case ADD_PEER_RESOURCE:

                        if (msg.obj instanceof CDNEngineTaskInfo) {
                            addPeerResourceExecute((CDNEngineTaskInfo) msg.obj);
                        }

                        break;
                    case GET_BTTASK_FILES: {

                        getBTTaskFileList((TaskInfo) msg.obj);
                        break;
                    }
                    case JNI_BRIDGE: {
                        Bundle bundle = msg.getData();
                        sendMessageHandler(bundle.getInt("callBack"), bundle.getInt("userData"));
                        break;
                    }
                    case CREATE_BT_TASK: {
                        createBtTask((BtTaskInfo) msg.obj, msg.arg2);
                        break;
                    }
                    case CREATE_BT_SUB_TASK: {

                        createBtSubTask(msg.arg1, (int[]) msg.obj);
                        break;
                    }
                    case ETM_SET_NET_TYPE: {

                        setEtmNetType(msg.arg1);
                        break;
                    }
                    case START_ALL_TASKS: {

                        nStartAllTasks(msg);
                        break;
                    }
                    case ETM_SCREEN_STATE: {
                        onScreenSateChange(msg.arg1);
                        break;
                    }
                    case DOWNLOAD_ENGINE_INIT: {
                        // The handler and 'what' from startEngine arrive through obj and arg1.
                        engineStart((Handler) msg.obj, msg.arg1);

                        break;
                    }
                    case DOWNLOAD_ENGINE_UNINIT: {
                        // After uninit, the caller's handler gets the 'what' passed to stopEngine.
                        engineStop();
                        if (msg.obj != null) {
                            Handler listener = (Handler) msg.obj;
                            listener.obtainMessage(msg.arg1).sendToTarget();
                        }
                        break;
                    }
                    default:
                        break;
                    }
                    XLLog.log("WorkHandler", "end :" + msg.toString());
                }
            };
            Looper.loop();
        }

        @Override
        public void start() {
            // Clearing first means a non-null mWorkHandler always belongs to this thread's looper.
            mWorkHandler = null;
            super.start();
        }
    }

    private MessageThread mMessageThread;

    /**
     * Carries a state change that arrived before its task was listed; run() passes noForward true,
     * so it is applied at most once.
     */
    private class ForwordTaskRunner implements Runnable {
        public int mTaskId;
        public int mTaskState;
        public long mErrCode;

        ForwordTaskRunner(int taskId, int taskState, long errcode) {
            mTaskId = taskId;
            mTaskState = taskState;
            mErrCode = errcode;
        }

        @Override
        public void run() {
            handleTaskStateChange(mTaskId, mTaskState, mErrCode, true);

        }

    }

    /**
     * Re-posts itself every 1500 ms while mUpdateRunner is set, removing earlier callbacks first
     * so at most one pass is pending. Exceptions from a pass are swallowed so polling continues.
     * While the screen is locked it stops, and onScreenSateChange posts it again on unlock.
     */
    public class UpdateRunner implements Runnable {
        @Override
        public void run() {
            try {
                downloadTaskListUpdate();
            } catch (Exception e) {
            }

            if (mUpdateRunner != null) {
                mWorkHandler.removeCallbacks(mUpdateRunner);
                if (mIsLockScreen) {
                    XLLog.log("DownloadEngine", "screen is locked,then stop updateRunner");
                } else {
                    mWorkHandler.postDelayed(this, 1500);
                    XLLog.log("DownloadEngine", "updateRunner post delayed 1500ms");
                }

            }

        }
    }

    private class StartTasks {
        public ArrayList<Integer> mList;
        public Handler mListener;
    }

    private class PauseTasks {
        public ArrayList<Integer> mList;
        public Handler mListener;
    }

    private class DeleteTasks {
        public ArrayList<Integer> mList;
        public Handler mListener;
        public boolean mIsDeleteFile;
        /**
         * Filled on the work thread with the tasks actually destroyed and read on the update
         * thread by onDeleteTasks.
         */
        ArrayList<TaskInfo> mDeleteTaskList;
    }

    public TorrentSeedInfo[] getBtTorrentSeedInfos(int taskid, int start, int offset) {
        return getTorrentSeedInfosByTask(taskid, start, offset);
    }

    public int getBtTotalCount(int taskid) {
        return getbttaskfilescount(taskid);
    }

    /**
     * Null when the task has no torrent path; otherwise the native id computed with encode mode 5.
     */
    public String getTaskInfoId(int taskId) {
        String torrentPath = gettorrentpath(taskId);
        String infoID = null;
        if (torrentPath != null) {
            infoID = getTaskInfoId(torrentPath, 5);
        }
        return infoID;
    }

    /**
     * Every *_ex wrapper returns the native result unchanged and, when it equals
     * CONFIG_ERROR_CODE, also sends message 1 to mConfigErrorHandler.
     */
    private int createtaskbyurl_ex(String url, String filePath, String fileName, String refUrl, String cookie,
            boolean isVipClient, boolean isFileNameEmpty, int taskType, boolean isManualStart) {
        int ret = createtaskbyurl(url, filePath, fileName, refUrl, cookie, isVipClient, isFileNameEmpty, taskType,
                isManualStart);
        if (CONFIG_ERROR_CODE == ret && mConfigErrorHandler != null) {
            mConfigErrorHandler.obtainMessage(DownloadService.MSG_CONFIG_ERROR).sendToTarget();
        }
        return ret;
    }

    private int createtaskbycid_ex(String cid, String filePath, String fileName, String cookie, String url,
            boolean isVipClient, boolean isManualStart) {
        int ret = createtaskbycid(cid, filePath, fileName, cookie, url, isVipClient, isManualStart);
        if (CONFIG_ERROR_CODE == ret && mConfigErrorHandler != null) {
            mConfigErrorHandler.obtainMessage(DownloadService.MSG_CONFIG_ERROR).sendToTarget();
        }
        return ret;
    }

    private int createtaskbygcid_ex(String gcid, String filePath, String fileName, String cookie, String url,
            boolean isVipClient, boolean isManualStart) {
        int ret = createtaskbygcid(gcid, filePath, fileName, cookie, url, isVipClient, isManualStart);
        if (CONFIG_ERROR_CODE == ret && mConfigErrorHandler != null) {
            mConfigErrorHandler.obtainMessage(DownloadService.MSG_CONFIG_ERROR).sendToTarget();
        }
        return ret;
    }

    private int createBtTask_ex(String torrentPath, String filePath, String fileName, String cookie,
            int[] fileIndexArray, boolean isFromLx, boolean isManualStart) {
        int ret = createBtTask(torrentPath, filePath, fileName, cookie, fileIndexArray, isFromLx, isManualStart);
        if (CONFIG_ERROR_CODE == ret && mConfigErrorHandler != null) {
            mConfigErrorHandler.obtainMessage(DownloadService.MSG_CONFIG_ERROR).sendToTarget();
        }
        return ret;
    }

    private int destroytask_ex(int taskId, boolean isDeleteFile) {
        int ret = destroytask(taskId, isDeleteFile);

        if (CONFIG_ERROR_CODE == ret && mConfigErrorHandler != null) {
            mConfigErrorHandler.obtainMessage(DownloadService.MSG_CONFIG_ERROR).sendToTarget();
        }
        return ret;
    }

    private int pausetask_ex(int taskId) {
        int ret = pausetask(taskId);
        if (CONFIG_ERROR_CODE == ret && mConfigErrorHandler != null) {
            mConfigErrorHandler.obtainMessage(DownloadService.MSG_CONFIG_ERROR).sendToTarget();
        }
        return ret;
    }

    private int resumetask_ex(int taskId) {
        int ret = resumetask(taskId);
        if (CONFIG_ERROR_CODE == ret && mConfigErrorHandler != null) {
            mConfigErrorHandler.obtainMessage(DownloadService.MSG_CONFIG_ERROR).sendToTarget();
        }
        return ret;
    }

    /**
     * Opens the channel without the paid flag and sets state 2 immediately, without waiting for
     * the engine's result; an unknown id returns -1. Only this task is pushed to progress
     * listeners.
     */
    public int openHighSpeedChannel(int taskId) {
        XLLog.log("VIP", "openHighSpeedChannel");
        int ret = -1;
        int i;
        i = getTaskIndexByTaskId(taskId);
        if (-1 != i) {
            TaskInfo task = mDownloadTaskList.get(i);

            ret = openHighSpeedChannel(task.mTaskId, 0, false);
            task.mHighSpeedChannelState = 2;

            List<TaskInfo> list = new ArrayList<TaskInfo>();
            list.add(task);
            invokeTaskUpdate(list);

        }
        return ret;

    }

    public void postUnionLoginRunner(String sessionId, long userId) {
        // All whitespace is stripped from the session id first, so "ab c\n" becomes "abc"; the
        // login runners run on the work thread, serialised with task commands.
        String ss = sessionId.replaceAll("\\s*", "");
        mWorkHandler.post(new UnionLoginRunner(ss, userId));
    }

    public void postUserLoginRunner(String userName, String password) {
        mWorkHandler.post(new LoginRunner(userName, password));
    }

    public void postUserLogoutRunner() {
        mWorkHandler.post(new LogoutRunner());
    }

    public void postUserLoginCancelRunner() {
        mWorkHandler.post(new LoginCancelRunner());
    }

    public void postUserPingRunner() {
        mWorkHandler.post(new PingRunner());
    }

    public void postUserRefreshRunner(String userName, String password) {
        mWorkHandler.post(new RefreshRunner(userName, password));
    }

    class UnionLoginRunner implements Runnable {
        private String mSessionId = null;
        private long mUserId = 0;

        UnionLoginRunner(String sessionId, long userId) {
            mSessionId = sessionId;
            mUserId = userId;
        }

        @Override
        public void run() {
            try {
                unionLogin(mSessionId, mUserId);
            } catch (Exception e) {
                XLLog.log("login", "unionLogin exception.");
            }
        }
    }

    class LoginRunner implements Runnable {
        private String mUserLoginName = null;
        private String mUserPassword = null;

        LoginRunner(String userName, String password) {
            mUserLoginName = userName;
            mUserPassword = password;
        }

        @Override
        public void run() {
            try {
                userLogin(mUserLoginName, mUserPassword);
            } catch (Exception e) {
                XLLog.log("login", "userLogin exception.");
            }
        }
    }

    class LoginCancelRunner implements Runnable {
        @Override
        public void run() {
            try {
                userCancelLogin();
            } catch (Exception e) {
                XLLog.log("login", "userLogout exception.");
            }
        }
    }

    /**
     * After logout, closes the high-speed channel of every task in state 1 through the service's
     * engine; an exception ends the loop and is only logged.
     */
    class LogoutRunner implements Runnable {
        @Override
        public void run() {
            try {
                userLogout();
                if (DownloadService.getInstance().getRunningTaskCount() > 0) {
                    List<TaskInfo> list = DownloadService.getInstance().getRunningTasks();
                    for (int i = 0; i < list.size(); i++) {
                        TaskInfo t = list.get(i);
                        DownloadService.getInstance().getEngine().closeHighSpeedChannel(t.mTaskId);
                    }
                }
            } catch (Exception e) {
                XLLog.log("login", "userLogout exception.");
            }
        }
    }

    class PingRunner implements Runnable {
        @Override
        public void run() {
            try {
                userPing();
            } catch (Exception e) {
                XLLog.log("login", "userPing exception.");
            }
        }
    }

    class RefreshRunner implements Runnable {
        private String mUserLoginName = null;
        private String mUserPassword = null;

        RefreshRunner(String userName, String password) {
            mUserLoginName = userName;
            mUserPassword = password;
        }

        @Override
        public void run() {
            try {
                userRefresh(mUserLoginName, mUserPassword);
            } catch (Exception e) {
                XLLog.log("login", "userLogin exception.");
            }
        }
    }

    /**
     * A non-zero native result means usable.
     */
    public boolean isHighSpeedChannelUsable(int taskId) {

        return isHighSpeedChannelUsable(taskId, 0) == 0 ? false : true;
    }

    /**
     * A native result of 0 means closed and is returned as true.
     */
    public boolean closeHighSpeedChannel(int taskId) {
        XLLog.log("VIP", "closeHighSpeedChannel" + taskId);

        return closeHighSpeedChannel(taskId, 0) == 0 ? true : false;
    }

    /**
     * Null when the engine has no downloading info for the task, as the polling pass allows.
     */
    public HighSpeedChannelInfo getHighSpeedChannelInfo(int taskId) {
        TaskDownloadingInfo downloadingInfo = getAllTaskDownloadingInfo(taskId);
        if (downloadingInfo == null) {
            return null;
        }
        HighSpeedChannelInfo highInfo = new HighSpeedChannelInfo();

        highInfo.mVipAccelerateChannelDownloadedSize = downloadingInfo.mVipAccelerateChannelDownloadedSize;
        highInfo.mVipAccelerateChannelSpeed = downloadingInfo.mVipAccelerateChannelSpeed;
        highInfo.mVipAccelerateChannelResNum = downloadingInfo.mVipAccelerateChannelResNum;
        highInfo.mVipAccelerateChannelState = downloadingInfo.mVipAccelerateChannelState;
        highInfo.mVipAccelerateChannelErrorCode = downloadingInfo.mVipAccelerateChannelErrorCode;

        return highInfo;
    }

    /**
     * Static, so shared by all engine instances; isOpenHighSpeedChannelByUI is true only when the
     * user is logged in, the login was flagged as started by the channel, and the task id matches.
     */
    private static int taskIdThatOpenHighSpeedChannelByUI;
    private static boolean isUserLogged;
    private static boolean isUserLoginByOpenHighSpeedChannel;

    public void setOpenHighSpeedChannelByUI(int taskId) {
        taskIdThatOpenHighSpeedChannelByUI = taskId;
        isUserLoginByOpenHighSpeedChannel = true;
    }

    public boolean isOpenHighSpeedChannelByUI(int taskId) {
        return (isUserLogged && isUserLoginByOpenHighSpeedChannel && (taskIdThatOpenHighSpeedChannelByUI == taskId));
    }

    public void setUserLogged(boolean isLogged) {
        isUserLogged = isLogged;
    }

    public void setUserLoginByOpenHighSpeedChannel(boolean is) {
        isUserLoginByOpenHighSpeedChannel = is;
    }

    /**
     * Keyed by task id alone in its own preferences file, so the mark is not tied to a user id.
     */
    public boolean isUserDidLiXianAccelerate(int taskId) {
        SharedPreferences mSharedPreferences = mContext.getSharedPreferences(LIXIAN_TASKS_FILENAME, Context.MODE_PRIVATE);
        boolean isUserPay = mSharedPreferences.getBoolean(taskId + "", false);

        XLLog.log("VIP", "isUserDidLiXianAccelerate=" + isUserPay + " taskid=" + taskId);

        return isUserPay;
    }

    /**
     * The key is "userid_taskid", so user 42 and task 7 give "42_7"; with no user (id 0) the
     * answer is always false.
     */
    public boolean isUserPayForHighSpeedChannel(int taskId) {
        boolean isUserPay = false;
        long userid = LoginHelper.getInstance().getUserId();
        if (userid == 0) {
            XLLog.log("VIP", "isUserPayForHighSpeedChannel" + "=false userid=" + userid);
            return false;
        }
        SharedPreferences mSharedPreferences = mContext.getSharedPreferences(HIGH_SPEED_TASKS_FILENAME, Context.MODE_PRIVATE);
        isUserPay = mSharedPreferences.getBoolean(userid + "_" + taskId, false);

        XLLog.log("VIP", "isUserPayForHighSpeedChannel=" + isUserPay + " userid=" + userid);

        return isUserPay;
    }

    /**
     * true stores the key and false removes it; with no user nothing is written. commit writes
     * synchronously.
     */
    public void markUserPayForHighSpeedChannel(int taskId, boolean isUserPay) {
        long userid = LoginHelper.getInstance().getUserId();
        if (userid == 0) {
            XLLog.log("VIP", "markUserPayForHighSpeedChannel" + " userid=" + userid + " paid=" + isUserPay);
            return;
        }

        SharedPreferences mSharedPreferences = mContext.getSharedPreferences(HIGH_SPEED_TASKS_FILENAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        XLLog.log("VIP", "markUserPayForHighSpeedChannel" + " userid" + userid + " paid=" + isUserPay);
        if (isUserPay) {
            editor.putBoolean(userid + "_" + taskId, isUserPay);
        } else {
            editor.remove(userid + "_" + taskId);
        }
        editor.commit();
    }

    /**
     * true stores the task id key and false removes it; onDeleteTasks clears it when a task is
     * deleted.
     */
    public void markUserDoLiXianAccelerate(int taskId, boolean isUserDoLiXianAccelerate) {
        SharedPreferences mSharedPreferences = mContext.getSharedPreferences(LIXIAN_TASKS_FILENAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        XLLog.log("VIP", "markUserDoLiXianAccelerate" + " taskid" + taskId + " paid=" + isUserDoLiXianAccelerate);
        if (isUserDoLiXianAccelerate) {
            editor.putBoolean(taskId + "", isUserDoLiXianAccelerate);
        } else {
            editor.remove(taskId + "");
        }
        editor.commit();

    }

    public int queryHighSpeedChannelFluxCallBack(int status, long userId, long channnelFlux, long cdnFlux) {
        XLLog.log("hsc", "on queryHighSpeedChannelFluxCallBack" + " status:" + status + ",userid:" + userId
                + ",capacity:" + channnelFlux + ",remain:" + cdnFlux);
        LoginHelper.getInstance().OnQueryHighSpeedChannelFluxCallBack(status, userId, channnelFlux, cdnFlux);
        return 0;
    }

    public void postqueryHighSpeedChannelFlux() {
        mWorkHandler.post(new QueryHighSpeedChannelFluxRunner());
    }

    class QueryHighSpeedChannelFluxRunner implements Runnable {
        @Override
        public void run() {
            try {
                queryHighSpeedChannelFlux();
            } catch (Exception e) {
                XLLog.log("queryHighSpeedChannelFlux", "queryHighSpeedChannelFlux exception.");
            }
        }
    }

    /**
     * Before startup it re-posts itself 1000 ms later unless such a message is already queued, so
     * the type keeps retrying until mInit; after startup 1 maps to WLAN, 0 to 3G and anything else
     * to unknown. Always returns 0.
     */
    private int setEtmNetType(int netType) {
        if (mInit) {
            if (netType == 1) {

                etmSetNetType(ETM_NT_WLAN);
            } else if (netType == 0) {

                etmSetNetType(ETM_NT_3G);
            } else {
                etmSetNetType(ETM_UNKNOWN_NET);
            }
            XLLog.log("DownloadEngine", "setEtmNetType deNetType[" + netType + "]");
        } else {
            if (!mWorkHandler.hasMessages(ETM_SET_NET_TYPE)) {
                Message msg = mWorkHandler.obtainMessage(ETM_SET_NET_TYPE, netType, 0);
                mWorkHandler.sendMessageDelayed(msg, 1000);
            }
        }
        return 0;
    }

    /**
     * True when at least one task is in the running list.
     */
    public boolean isDownloading() {
        boolean ret = (mRunningTaskList != null && mRunningTaskList.size() > 0) ? true : false;
        return ret;
    }

    public int getDownedNum() {
        int ret = 0;
        if (mDownloadTaskList != null && mDownloadTaskList.size() > 0) {
            for (TaskInfo t : mDownloadTaskList) {
                if (t.mTaskState == TaskInfo.STATE_SUCCESS)
                    ret++;
            }
        }
        return ret;
    }

    /**
     * Values from the last polling pass, zeroed when polling stops.
     */
    public long getDownloadingTotalSpeed() {
        return mDownloadingTotalSpeed;
    }

    public float getDownloadingAverProgress() {
        return (float) mDownloadingAverProgress;
    }

    public long getHadDLTotalSize() {
        return mHadDLTotalSize;
    }

    public long getNeedDLTotalSize() {
        return mNeedDLTotalSize;
    }

    /**
     * Both return the live lists, not copies.
     */
    public List<TaskInfo> getRunningTaskList() {
        return mRunningTaskList;
    }

    public List<TaskInfo> getAllTaskList() {
        return mDownloadTaskList;
    }

    public static void javaLog(String tag, String msg) {
        XLLog.log(tag, msg);
    }

    public int setGlobalTaskNum(int taskNum) {
        int ret = setTaskNum(taskNum);
        XLLog.log(TAG, "set global task num:" + taskNum + " ret:" + ret);
        return ret;
    }

    /**
     * Zero or negative speeds become -1 before reaching the engine and the bad-network controller.
     */
    public int setGlobalDownSpeed(int speed) {
        if (speed <= 0) {
            speed = -1;
        }
        int ret = setDownSpeed(speed);
        mBadNetworkController.setBadNetworkLimitSpeed(speed);
        XLLog.log(TAG, "set global task speed:" + speed + " ret:" + ret);
        return ret;
    }

    /**
     * Returns true once the request is queued; an empty peer id queues nothing and returns false.
     * The engine's result is only logged, in addPeerResourceExecute.
     */
    public boolean addPeerResource(int taskId, int fileIndex, String peerId, int peerCapability, int resLevel,
            int hostIp, short tcpPort, short udpPort, Handler handler) {
        boolean result = false;
        if (!TextUtils.isEmpty(peerId)) {
            CDNEngineTaskInfo cdnTaskInfo = new CDNEngineTaskInfo();
            cdnTaskInfo.mTaskID = taskId;
            cdnTaskInfo.mFileIndex = fileIndex;
            cdnTaskInfo.mPeerID = peerId;
            cdnTaskInfo.mPeerCapability = peerCapability;
            cdnTaskInfo.mResLevel = resLevel;
            cdnTaskInfo.mHostIP = hostIp;
            cdnTaskInfo.mTCPPort = tcpPort;
            cdnTaskInfo.mUDPPort = udpPort;
            cdnTaskInfo.mHandler = handler;
            Message msg = mWorkHandler.obtainMessage();
            msg.what = ADD_PEER_RESOURCE;
            msg.obj = cdnTaskInfo;
            msg.sendToTarget();
            result = true;
        }
        return result;
    }

    private void addPeerResourceExecute(CDNEngineTaskInfo cdnEngineTaskInfo) {
        if (cdnEngineTaskInfo != null) {
            XLLog.log(TAG, "addPeerResourceExecute : start execute time = " + System.currentTimeMillis());
            int ret = addPeerResource(cdnEngineTaskInfo.mTaskID, cdnEngineTaskInfo.mFileIndex,
                    cdnEngineTaskInfo.mPeerID, cdnEngineTaskInfo.mPeerCapability, cdnEngineTaskInfo.mResLevel,
                    cdnEngineTaskInfo.mHostIP, cdnEngineTaskInfo.mTCPPort, cdnEngineTaskInfo.mUDPPort);
            XLLog.log(TAG, "func addPeerResourceExecute : ret = " + ret + " . end time = " + System.currentTimeMillis());
        }
    }

    public void screenSateChange(boolean isOn) {
        if (mWorkHandler != null) {
            mWorkHandler.obtainMessage(ETM_SCREEN_STATE, isOn ? 1 : 0, 0).sendToTarget();
        }
    }

    private void setIsLockScreen(boolean isLock) {
        mIsLockScreen = isLock;
    }

    /**
     * arg 1 means the screen is on; when the screen goes from locked to unlocked, the update
     * runner is posted again 1500 ms later.
     */
    private void onScreenSateChange(int isOnRet) {
        boolean isLock = true;
        if (isOnRet == 1) {
            isLock = false;
        }
        // screen turned on again: resume the update loop
        if (mIsLockScreen && !isLock) {
            mWorkHandler.removeCallbacks(mUpdateRunner);
            mWorkHandler.postDelayed(mUpdateRunner, 1500);
        }
        setIsLockScreen(isLock);
    }

    void setBeInFinishedTaskPage(int status) {
        mBeInFinishedTaskPage = status;
    }

    void setBeIsBatchCreateTasks(boolean be) {
        mBeIsBatchCreateTasks = be;
    }

    private static final String HIGH_SPEED_TASKS_FILENAME = "UsersHighSpeedTasks";
    private static final String LIXIAN_TASKS_FILENAME = "UsersLiXianAccelerateTasks";
    private static long delayTime;
    private String mFileName;
    private boolean mInit = false;
    private WifiManager.WifiLock mWifiLock = null;

    /**
     * Null until the work thread has created its handler.
     */
    public Handler getAsynHandler() {
        return mWorkHandler;
    }

    private static long lastCreateTaskTime = 0;
    private static long curCreateTaskTime = 0;

    private int mQueryCDNSequence = (int) (System.currentTimeMillis() / 1000);

    // task creations less than a second apart are spaced out by another 800ms each
    public static long getDelayTime() {
        // Calls at 0, 500, 900 and 2500 ms: the first sees a gap over 1000 ms from the initial 0
        // and returns 0, the second 800, the third 1600, and the fourth (a 1600 ms gap) 0 again.
        // The fields are static, so the spacing is shared by all create methods.
        lastCreateTaskTime = curCreateTaskTime;
        curCreateTaskTime = System.currentTimeMillis();
        long temp = curCreateTaskTime - lastCreateTaskTime;
        XLLog.log(TAG, "------------------curCreateTaskTime - lastCreateTaskTime" + temp);
        if (temp < 1000) {
            delayTime = delayTime + 800;
        } else {
            delayTime = 0;
        }
        return delayTime;
    }

    /**
     * Not reference counted, so repeated acquires need only one release; release drops the lock
     * object, and the next acquire creates a new one.
     */
    private void acquireLock() {
        if (mWifiLock == null) {
            WifiManager manager = (WifiManager) Env.getContext().getSystemService(Context.WIFI_SERVICE);
            mWifiLock = manager.createWifiLock("wifilock");
            mWifiLock.setReferenceCounted(false);
        }

        mWifiLock.acquire();
    }

    private void releaseLock() {
        if (mWifiLock != null) {
            mWifiLock.release();
            mWifiLock = null;
        }
    }

    private VodPlayInterface mVodPlayInterface;

    public void setVodPlayInterface(VodPlayInterface VodInterface) {
        mVodPlayInterface = VodInterface;
    }

    /**
     * Entries that are not videos (type not 5 and a file name that is not a video URL) are dropped
     * but still return 0; the others go to the observer as CloudTaskInfo.
     */
    public int jniCall_addLxTaskToList(long lxTaskId, int live_time, int taskState, String fileName, long fileSize,
            String cid, String gcid, int progress, int type, int sub_file_num, String down_url, String file_suffix,
            String cookie, String orinUrl, int isVod) {
        if (!filterLixianFile(type, fileName)) {
            XLLog.log(TAG, "is not video");
            return 0;
        }
        CloudTaskInfo lixianTaskInfo = new CloudTaskInfo();

        lixianTaskInfo.mLxTaskId = lxTaskId;
        lixianTaskInfo.mFileName = fileName;
        lixianTaskInfo.fileSize = fileSize;
        lixianTaskInfo.mTaskState = taskState;
        lixianTaskInfo.cid = cid;
        lixianTaskInfo.gcid = gcid;
        lixianTaskInfo.progress = progress;
        lixianTaskInfo.task_type = type;
        lixianTaskInfo.sub_file_num = sub_file_num;
        lixianTaskInfo.mUrl = down_url;
        lixianTaskInfo.live_time = live_time;
        lixianTaskInfo.cookie = cookie;
        lixianTaskInfo.mIsOperating = false;
        lixianTaskInfo.file_suffix = file_suffix;
        lixianTaskInfo.orinUrl = orinUrl;
        lixianTaskInfo.mIsVod = (isVod != 0);
        XLLog.log(TAG, lixianTaskInfo.toString());
        if (mObserver != null) {
            mObserver.onTaskAdd(lixianTaskInfo);
        }
        return 0;
    }

    public void jniCall_getAllLxTaskCallBack(int result, boolean is_finished, int total_num, int current_num, int errcode) {
        if (mObserver != null) {
            mObserver.onGetAllTask(result, is_finished, total_num, current_num, errcode);
        }
    }

    public void jniCall_delayLxTaskCallBack(int result, int days, long task_id) {
        if (mObserver != null) {
            mObserver.onDelayCallback(result, days, task_id);
        }
    }

    public void jniCall_getLxTaskListByLxType(int lxtask_type, int result, CloudTaskInfo[] lx_list) {
        for (int i = 0; i < lx_list.length; i++) {
            Log.d("DownloadEngine", "getLxTaskListByLxType file name:" + lx_list[i].mFileName);
        }
        ArrayList<CloudTaskInfo> cloudTaskInfoList = new ArrayList<CloudTaskInfo>();
        for (CloudTaskInfo data : lx_list) {
            if (filterLixianFile(data.task_type, data.mFileName)) {
                cloudTaskInfoList.add(data);
            }
        }
    }

    /**
     * True for task type 5 or a file name UrlUtil treats as a video URL.
     */
    private boolean filterLixianFile(int tasktype, String fileName) {
        // is video file
        if (tasktype == 5 || UrlUtil.isVideoUrl(fileName)) {
            return true;
        }
        return false;
    }

    /**
     * Unlike LiXian entries, BT entries are passed to the observer without filtering.
     */
    public int jniCall_addBTTaskToList(long task_id, int task_index, int task_state, String file_name, long file_size,
            String cid, String gcid, int percent, int task_type, int bt_sub_file_cnt, String redirect_url,
            String file_suffix, String cookie) {

        CloudTaskInfo btTaskInfo = new CloudTaskInfo();
        btTaskInfo.mLxTaskId = task_id;
        btTaskInfo.mFileName = file_name;
        btTaskInfo.fileSize = file_size;
        btTaskInfo.mTaskState = task_state;
        btTaskInfo.cid = cid;
        btTaskInfo.gcid = gcid;
        btTaskInfo.progress = percent;
        btTaskInfo.task_type = task_type;
        btTaskInfo.sub_file_num = bt_sub_file_cnt;
        btTaskInfo.mUrl = redirect_url;
        btTaskInfo.file_suffix = file_suffix;
        btTaskInfo.cookie = cookie;
        btTaskInfo.mIsOperating = false;

        XLLog.log(TAG, btTaskInfo.toString());
        if (mObserver != null) {
            mObserver.onBTTaskAdd(btTaskInfo);
        }
        return 0;
    }

    public void jniCall_getBTTaskListCallBack(boolean gettask_success) {
        if (mObserver != null) {
            mObserver.onGetAllBTTask(gettask_success);
        }
    }

    public void jniCall_deleteLxTaskCallBack(int result, long taskid) {
        if (mObserver != null) {
            mObserver.onDelCallback(result, taskid);
        }
    }

    public void jniCall_deleteOverdueLxTaskCallBack(int result, long task_id) {
    }

    private void jniCall_queryBtTaskFromServerCallBack(int result, long task_id) {
    }

    public void jniCall_recreateLxTaskCallBack(int result, long task_id, long new_task_id, int new_task_type) {
    }

    /**
     * A result of 0 means success.
     */
    public void jniCall_lxLoginCallBack(int lx_login_result) {
        if (mObserver != null) {
            boolean result = (lx_login_result == 0);
            mObserver.onLixianLoginCallback(result);
        }
    }

    public void setLixianObserver(LiXianManager.LixianJNIObserver ob) {
        mObserver = ob;
    }

    LiXianManager.LixianJNIObserver mObserver;
    private Handler mInitHandler;

    private native int addPeerResource(int taskId, int subfileIndex, String peerid, int peerCapability, int resLevel,
            int hostIP, short tcpPort, short udpPort);

    private native int createBtTask(String torrentPath, String filePath, String fileName, String cookie,
            int[] fileIndexArray, boolean isFromLx, boolean isManualStart);

    private native int createtaskbycid(String cid, String filePath, String fileName, String cookie, String url,
            boolean isFromLx, boolean nIssFromManualClick);

    private native int createtaskbygcid(String gcid, String filePath, String fileName, String cookie, String url,
            boolean isFromLx, boolean nIssFromManualClick);

    private native int createtaskbyurl(String url, String filePath, String fileName, String refUrl, String cookie,
            boolean isFromLX, boolean isNameEmpty, int taskType, boolean nIssFromManualClick);

    private native int destroytask(int taskId, boolean isDeleteFile);

    private native int etmSetNetType(int netType);

    private native int getAllTasks();

    private native String getTaskInfoId(String torrentPath, int encodeMode);

    private native String getTaskTcid(int taskId);

    private native TorrentSeedInfo[] getTorrentSeedInfos(String torrentPath, int encodeMode);

    private native TorrentSeedInfo[] getTorrentSeedInfosByTask(int taskId, int startIndex, int fileCount);

    public static native String getUrlHashByUrl(String url, int type);

    private native int[] getbttaskfileindexes(int taskId, int fileCount);

    private native int getbttaskfileinfo(int taskId, int fileIndex);

    private native int getbttaskfilescount(int taskId);

    private native String getdownloadurl(int taskid);

    private native String getfilecid(String filePath);

    private native int getoriginalresourceinfo(int taskId);

    private native String gettaskgcid(int taskId);

    private native int gettaskrunningstatus(int taskId);

    private native int gettaskstate(int taskId);

    private native int init(Context context, DownloadEngine engine, String strHammerProtlFolder,
            String staticfileversion, int iChannelID, int iProductID);

    private static native void initIDs();

    private native int isHighSpeedChannelUsable(int taskId, int taskType);

    private native int pausetask(int taskId);

    public static native int queryShubByUrl(String url);

    private native int resumetask(int taskId);

    private static native void sendMessageHandler(int what, int arg1);

    private native int setBackupParam(int puid, boolean isLeechDisable, String dnsBackList);

    private native int setDownSpeed(int speed);

    private native int setOriginalMode(int taskId, int taskType);

    private native int setTaskNum(int taskNum);

    private native int setdownloadpath(String path);

    private native int uninit();

    public native int closeHighSpeedChannel(int taskId, int taskType);

    public native String decodeBase64(String text);

    public native TaskDownloadingInfo getAllTaskDownloadingInfo(int taskId);

    /**
     * Returns 0 when the shared mTaskInfo has been filled for taskId; every caller here reads
     * mTaskInfo only after 0.
     */
    public native int gettaskinfo(int taskId);

    public native String gettorrentpath(int taskId);

    public native int istaskfilesexist(int taskId);

    public native int openHighSpeedChannel(int taskId, int taskType, boolean isPaid);

    public native int queryHighSpeedChannelFlux();

    public native int setBtDownLoadFile(int taskId, int[] fileIndexArray);

    public native int setHighSpeedChannelBusinessFlag(int businessFlag, int version);

    public native int setHostIp(String url, String ip);

    public native int unionLogin(String sessionId, long userId);

    public native int userCancelLogin();

    public native int userLogin(String userLoginName, String userPassword);

    public native int userLogout();

    public native int userPing();

    public native int userRefresh(String userLoginName, String userPassword);

}
