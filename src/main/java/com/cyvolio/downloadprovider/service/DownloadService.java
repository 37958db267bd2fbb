/*
 * Runs a bound Android service that owns one DownloadEngine and one LiXianManager and exposes
 * their task operations (create, pause, resume, delete, query, acceleration) mostly as thin
 * delegating methods. A caller uses the static start() with a listener, and binding creates the
 * service. onCreate builds the engine and manager, goes to the foreground and registers SD card,
 * network and screen receivers. The static ServiceConnection then stores the instance in
 * mStaticService and starts the engine with a handler; when that handler gets a message it does a
 * silent login and hands the service to the listener. getInstance() stays null until
 * onServiceConnected has run, and stop() stops the engine, unbinds, stops the service and clears
 * the instance. A remote IDownloadService stub lets other processes create URL tasks and look them
 * up by URL, and it also carries the local binder used to reach this object.
 */
package com.cyvolio.downloadprovider.service;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.telephony.TelephonyManager;

import com.cyvolio.common.androidutil.HandlerUtil;
import com.cyvolio.common.androidutil.NetHelper;
import com.cyvolio.common.config.DevConfig;
import com.cyvolio.common.env.Env;
import com.cyvolio.common.log.XLLog;
import com.cyvolio.downloadprovider.aidl.ExternTaskInfo;
import com.cyvolio.downloadprovider.aidl.IDownloadService;
import com.cyvolio.downloadprovider.businessutil.SettingStateController;
import com.cyvolio.downloadprovider.member.login.LoginHelper;
import com.cyvolio.downloadprovider.member.login.LoginUtil;
import com.cyvolio.downloadprovider.task.bt.BtTaskItemFileInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.regex.PatternSyntaxException;

public class DownloadService extends Service {
	private static final String TAG = "DownloadService";

	/**
	 * Created in onServiceConnected around mSerivceHandlerListener and given to both the engine
	 * and the LiXian manager start calls, with what set to 0.
	 */
	private HandlerUtil.StaticHandler mSerivceHandler = null;
	private HandlerUtil.MessageListener mSerivceHandlerListener = new HandlerUtil.MessageListener() {
		@Override
		public void handleMessage(Message msg) {
			// The listener below does not check msg.what, so whichever message reaches it runs the
			// silent login before the prepared callback.
			delayInit();
			mListener.onDownloadServicePrepared(mStaticService);
			// The static listener is cleared after the callback, so the reference passed to
			// start() is not kept once the service is reported as prepared.
			mListener = null;
		}
	};

	private void delayInit() {
		silentLogin();
	}

	/**
	 * Only when no user is logged in are the stored login data wiped before the UI-less login, so
	 * an existing session is left untouched.
	 */
	private void silentLogin() {
		if (!LoginHelper.getInstance().isLogged()) {
			LoginUtil.getInstance().clearData();
			LoginHelper.getInstance().loginWithoutGUI();
		}
	}

	private DownloadEngine mDownloadEngine = null;
	/**
	 * Guards startDownloadEngine; it is set under the service's lock there and reset in
	 * stopDownloadEngine so that a later start works again.
	 */
	private boolean mInit = false;
	private LiXianManager mLiXianManager = null;

	/**
	 * The same wrapper is returned from every onBind; onServiceConnected casts the received
	 * IBinder back to this type, which works because a same-process bind hands back this very
	 * object.
	 */
	private BinderWrapper mBinderWrapper = new BinderWrapper();

	/**
	 * Static so that start() and stop() share one connection object; unbindService must be given
	 * the same instance that bindService received.
	 */
	private static ServiceConnection mConn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			XLLog.log(TAG, "onServiceDisconnected");
			// the service is not expected to disconnect
			assert false;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			XLLog.log(TAG, "onServiceConnected entered");
			// Walks wrapper, then inner DownloadBinder, then the outer service, and publishes that
			// service through the static field used by getInstance().
			mStaticService = ((DownloadService.BinderWrapper) service).getDownloadBinder().getService();
			// The handler has to exist before the start call below, because the engine and manager
			// are given it to report back.
			mStaticService.mSerivceHandler = new HandlerUtil.StaticHandler(mStaticService.mSerivceHandlerListener);
			mStaticService.startDownloadEngine(mStaticService.mSerivceHandler, 0);
		}

	};

	/**
	 * Null before the first connection and again after stop(), so getInstance() callers must
	 * handle both windows.
	 */
	private static DownloadService mStaticService = null;
	private static OnDownloadServiceListener mListener = null;

	public interface OnDownloadServiceListener {
		public void onDownloadServicePrepared(final DownloadService service);
	};

	public static DownloadService getInstance() {
		return mStaticService;
	}

	/**
	 * The listener is stored before binding because the connection callback path reads it later; a
	 * second start() before preparation replaces the first listener. BIND_AUTO_CREATE creates the
	 * service if it is not already running.
	 */
	public static void start(final OnDownloadServiceListener listen) {
		mListener = listen;
		Intent intent = new Intent();
		intent.setClass(Env.getContext(), DownloadService.class);
		Env.getContext().bindService(intent, mConn, Context.BIND_AUTO_CREATE);
	}

	/**
	 * The engine is stopped while the instance is still reachable. The unbind then uses the same
	 * static mConn, stopService ends any started state, and the instance is cleared last.
	 */
	public static void stop() {
		XLLog.log(TAG, "stopDownloadService");
		getInstance().stopDownloadEngine(null, 0);
		Intent intent = new Intent();
		intent.setClass(Env.getContext(), DownloadService.class);
		Env.getContext().unbindService(mConn);
		Env.getContext().stopService(intent);
		mStaticService = null;
	}

	/**
	 * 开始下载引擎，可多次调用，内部保证只初始化一次
	 * 
	 * @return true: 完成初始化 ; false: 已经开始，未重新初始化
	 */
	private boolean startDownloadEngine(final Handler listener, final int what) {
		// Stays true only on the first call after creation or after stopDownloadEngine; for
		// example two calls in a row return true and then false, and the second starts nothing.
		boolean started = true;
		XLLog.log(TAG, "startDownloadEngine");
		// The check and the set of mInit happen under one lock, so two threads cannot both see it
		// false and start the engine twice.
		synchronized (this) {
			if (!mInit) {
				mInit = true;
				XLLog.log(TAG, "startDownloadEngine: startEngine");
				// The engine starts before the LiXian manager, and both get the same handler and
				// what value.
				mDownloadEngine.startEngine(listener, what);
				XLLog.log(TAG, "startLiXianManage: LiXianManage");
				mLiXianManager.startLiXianManage(listener, what);
			} else {
				started = false;
			}
		}
		return started;
	}

	/**
	 * 停止下载引擎
	 */
	private void stopDownloadEngine(final Handler listener, final int what) {
		XLLog.log(TAG, "stopDownloadEngine");
		XLLog.log(TAG, "stopDownloadEngine: stopEngine");
		// The engine and then the LiXian manager are stopped, in the same order they were started,
		// each with the caller's handler (null from stop()).
		mDownloadEngine.stopEngine(listener, what);
		XLLog.log(TAG, "stopLiXianManage: LiXianManage");
		mLiXianManager.stopLiXianManage(listener, what);
		// Resetting the flag lets a later startDownloadEngine call run the full start again.
		mInit = false;
		XLLog.log(TAG, "end of stopDownloadEngine");
	}

	/**
	 * 用于获取DownloadEngine的实体对象。
	 * 
	 * @return DownloadEngine实体对象
	 */
	public DownloadEngine getEngine() {
		return mDownloadEngine;
	}

	/**
	 * 引擎调用（通过CA认证）会显示个Toast，需要时候参数改成false
	 * 
	 * @param isShow
	 *            为true，显示；为false，不显示
	 */
	public void setNeedShowAccelerateToast(final boolean isShow) {
		// This only forwards the flag; the engine decides when the toast is shown.
		mDownloadEngine.setNeedShowAccelerateToast(isShow);

	}

	public String getTorrentpath(final int taskid) {
		return mDownloadEngine.gettorrentpath(taskid);

	}

	/**
	 * 获取下载任务列表。
	 * 
	 * @return 下载任务列表的 TaskInfo 表。
	 */
	public List<TaskInfo> getTaskList() {
		return mDownloadEngine.getTaskList();
	}

	/**
	 * 获取下载任务的详细信息。
	 * 
	 * @param task_id
	 *            一个下载任务的id
	 * @return 指定id的下载任务的详细信息
	 */
	public TaskInfo getTask(final int task_id) {
		return mDownloadEngine.getTask(task_id);
	}

	public int getBTTaskFileList(final int taskID, final Handler listener) {
		return mDownloadEngine.getBTTaskFileList(taskID, listener);
	}

	public String getFileCid(final String filePath) {
		return mDownloadEngine.getfilecidbyPath(filePath);
	}

	/**
	 * 设置下载任务列表大小变化监听器。
	 * 
	 * @param l
	 *            指定的下载任务监听器接口。
	 */

	public void setOnTaskListSizeChangedListener(
			final DownloadEngine.OnTaskListSizeChangedListener l) {
		mDownloadEngine.setOnTaskListSizeChangedListener(l);
	}

	/**
	 * 注册下载任务状态变化监听器。
	 * 
	 * @param listener 指定的下载任务状态变化监听器
	 */
	public void addTaskStateChangedListener(final Handler listener) {
		// A null handler is dropped here instead of being registered with the engine; removal
		// below follows the same rule.
		if (listener != null) {
			mDownloadEngine.addTaskStateChangedListener(listener);
		}
	}

	/**
	 * 取消下载任务状态变化监听器的注册。
	 * 
	 * @param listener 指定的下载任务状态变化监听器
	 */
	public void removeTaskStateChangedListener(final Handler listener) {
		if (listener != null) {
			mDownloadEngine.removeTaskStateChangedListener(listener);
		}
	}

	/**
	 * 注册下载任务进度变化监听器。
	 * 
	 * @param listener
	 *            指定的下载任务进度监听器。
	 */
	public void startTaskProgressByHandler(final Handler listener) {
		mDownloadEngine.startTaskProgressByHandler(listener);
	}

	public void setBadNetworkListener(final Handler listener) {
		mDownloadEngine.setBadNetworkListener(listener);
	}

	/**
	 * 取消下载任务进度变化监听器的注册。
	 */
	public void stopTaskProgressByHandler(final Handler listener) {
		mDownloadEngine.stopTaskProgressByHandler(listener);
	}

	/**
	 * 注册下载任务完成监听器。
	 * 
	 * @param listener 指定的下载任务完成监听器。
	 */
	public void setOnTaskCompletedListener(final Handler listener) {
		mDownloadEngine.setOnTaskCompletedHandler(listener);
	}

	public void clearOnTaskCompletedListenerIfNeccessary(final Handler listener) {
		mDownloadEngine.clearOnTaskCompletedListenerIfNeccessary(listener);
	}

	/**
	 * 根据下载地址创建任务。
	 * 
	 * @param url
	 *            创建下载任务的下载地址
	 * @param fileName
	 *            创建下载任务的文件名
	 * @param fileSize
	 *            创建下载任务的文件大小
	 * @param cookie
	 *            创建下载任务的所需的cookie
	 * @return 如果创建任务成功，则返回true，失败返回false
	 */
	public boolean createDownloadTaskByUrl(final String url,
			final String fileName, final long fileSize, final String refUrl,
			final String cookie, final boolean manualStart, final int reportType,
			final String twoDimensionCodeFrom, final int needNoti,
			final String posterUrl, final Handler listener) {
		// The file name is sanitized by normalizeFileName before the engine sees it; the cid, gcid
		// and BT creation paths below do the same.
		String nFileName = normalizeFileName(fileName);
		return mDownloadEngine.createDownloadTaskByUrl(url, nFileName,
				fileSize, refUrl, cookie, manualStart, reportType, twoDimensionCodeFrom,
				needNoti, posterUrl, listener);
	}

	/**
	 * 根据cid创建任务。
	 * 
	 * @param fileName
	 *            创建下载任务的文件名
	 * @param cid
	 *            文件的cid
	 * @param cookie
	 *            创建下载任务的所需的cookie
	 * @return 如果创建任务成功，则返回true，失败返回false
	 */
	public boolean createDownloadTaskByCid(final String fileName,
			final String cookie, final String cid, final long fileSize,
			final boolean isManualStart, final int reportType,
			final String twoDimensionCodeFrom, final int needNoti,
			final String posterUrl, final Handler listener) {
		String nFileName = normalizeFileName(fileName);
		// The engine's first argument is passed as null on this path; only the caller's values
		// follow it.
		return mDownloadEngine.createDownloadTaskByCid(null, nFileName, cookie,
				cid, fileSize, isManualStart, reportType, twoDimensionCodeFrom, needNoti,
				posterUrl, listener);
	}

	/**
	 * 根据Gcid创建任务。
	 * 
	 * @param fileName
	 *            创建下载任务的文件名
	 * @param gcid
	 *            文件的gcid
	 * @param cookie
	 *            创建下载任务的所需的cookie
	 * @return 如果创建任务成功，则返回true，失败返回false
	 */
	public boolean createDownloadTaskByGcid(final String fileName,
			final String cookie, final String gcid, final long fileSize,
			final boolean isManualStart, final int reportType,
			final String twoDimensionCodeFrom, final int needNoti,
			final String posterUrl, final Handler listener) {
		String nFileName = normalizeFileName(fileName);
		return mDownloadEngine.createDownloadTaskByGcid(null, nFileName,
				cookie, gcid, fileSize, isManualStart, reportType, twoDimensionCodeFrom,
				needNoti, posterUrl, listener);
	}

	/**
	 * 创建下载BT任务。
	 * 
	 * @param torrentPath
	 *            创建BT下载任务的BT文件地址
	 * @param fileName
	 *            创建BT下载任务的名称
	 * @param filesSelected
	 *            创建BT下载任务的所需下载的BT子任务的ID数组
	 * @return 如果BT任务创建成功，则返回true，失败返回false
	 */
	public boolean createBtTask(final String torrentPath,
			final String fileName, final int[] filesSelected,
			final boolean isManualStart, final int needNoti,
			final Handler listener) {
		String nFileName = normalizeFileName(fileName);
		// The third engine argument is passed as null, and the chosen sub-file ids go through
		// unchanged.
		return mDownloadEngine.createBtTaskByTorrent(torrentPath, nFileName,
				null, filesSelected, isManualStart, needNoti, listener);
	}

	/**
	 * 创建下载BT子任务,此为外部BT任务使用。
	 * 
	 * @param bttaskId
	 *            BT任务ID
	 * @param indexsArray
	 *            创建BT下载任务的所需下载的BT子任务的ID数组
	 * @return 如果BT任务创建成功，则返回true，失败返回false
	 */
	public boolean createBtSubTask(final int bttaskId, final int[] indexsArray) {
		// Unlike the creation methods above, this one takes no file name, so nothing is
		// normalized.
		return mDownloadEngine.createBtSubFile(bttaskId, indexsArray);
	}

	/**
	 * 暂停指定的下载任务。
	 * 
	 * @param taskID
	 *            将要暂停的下载任务的id
	 * @return 如果暂停成功返回true，失败返回false
	 */
	public boolean pauseDownloadTask(final int taskID, final Handler listener) {
		return mDownloadEngine.pauseDownloadTask(taskID, listener);
	}

	/**
	 * 恢复指定的下载任务。
	 * 
	 * @param taskID
	 *            将要恢复的下载任务的id
	 * @return 如果恢复成功返回true，失败返回false
	 */
	public boolean resumeDownloadTask(final int taskID, final Handler listener) {
		return mDownloadEngine.resumeDownloadTask(taskID, listener);
	}

	public int forcePauseTask(final int taskID) {
		return mDownloadEngine.forcePauseTask(taskID);
	}

	/**
	 * 强制开始指定的任务。
	 * 
	 * @param taskID
	 */
	public int forceResumeTask(final int taskID) {
		return mDownloadEngine.forceResumeTask(taskID);
	}

	/**
	 * 删除指定的下载任务。
	 * 
	 * @param taskID
	 *            将要删除的下载任务的id
	 * @return 如果任务删除成功返回true，失败返回false
	 */
	public boolean deleteDownloadTask(final int taskID,
			final int isDelDownloadedFiles, final Handler listener) {
		// The delete flag is an int here but a boolean in deleteTasks; each is handed to the
		// engine as given.
		return mDownloadEngine.deleteDownloadTask(taskID, isDelDownloadedFiles,
				listener);
	}

	/**
	 * 返回指定任务的状态。
	 * 
	 * @param taskID
	 *            指定下载任务的id
	 * @return 返回指定任务的状态
	 */
	public int getTaskState(final int taskID) {
		return mDownloadEngine.getTaskState(taskID);
	}

	/**
	 * 暂停所有下载任务。
	 * 
	 * @return 如果暂停所有任务成功返回true，失败返回false
	 */
	public boolean pauseAllDownloadTasks(final Handler listener) {
		return mDownloadEngine.pauseAllDownloadTasks(listener);
	}

	public boolean startAllTasksIfAllTasksPaused() {
		// The engine decides whether every task is paused; this wrapper only returns its result.
		return mDownloadEngine.startAllTasksIfAllPaused();
	}

	/**
	 * 开始指定任务列表中的所有任务。
	 * 
	 * @param taskIdlist
	 *            将要启动的任务列表
	 * @return 如果启动所有任务成功返回true，失败返回false
	 */
	public boolean startTasks(final List<Integer> taskIdlist,
			final Handler listener) {
		return mDownloadEngine.startTasks(taskIdlist, listener);
	}

	/**
	 * 暂停指定任务列表中的所有任务。
	 * 
	 * @param taskIdlist
	 *            将要暂停的任务列表
	 * @return 如果暂停所有任务成功返回true，失败返回false
	 */
	public boolean pauseTasks(final List<Integer> taskIdlist,
			final Handler listener) {
		return mDownloadEngine.pauseTasks(taskIdlist, listener);
	}

	/**
	 * 删除指定任务列表中的所有任务。
	 * 
	 * @param taskIdlist
	 *            将要删除的任务列表
	 * @param isDelDownloadedFiles
	 *            是否删除文件
	 * @return 如果删除所有任务成功返回true，失败返回false
	 */
	public boolean deleteTasks(final List<Integer> taskIdlist,
			final boolean isDelDownloadedFiles, final Handler listener) {
		return mDownloadEngine.deleteTasks(taskIdlist, isDelDownloadedFiles,
				listener);
	}

	/**
	 * 获取指定种子文件的子任务详细信息。
	 * 
	 * @param torrentPath
	 *            指定的种子文件的完整路径
	 * @return 指定种子文件的子任务详细信息
	 */
	public TorrentSeedInfo[] getTorrentSeedInfo(final String torrentPath) {
		// The encoding mode is fixed here, so callers of this wrapper cannot choose it.
		int encodeMode = 5;
		return mDownloadEngine.getTorrentSeedInfo(torrentPath, encodeMode);
	}

	/**
	 * 获取指定任务的BT子任务详细信息。
	 * 
	 */
	public TorrentSeedInfo[] getTorrentSeedInfos(final int taskid,
			final int beginIndex, final int endIndex) {
		// the engine takes a start and a file count; endIndex is not included
		return mDownloadEngine.getBtTorrentSeedInfos(taskid, beginIndex, endIndex - beginIndex);
	}

	public int getBtTotalFileCount(final int taskId) {
		return mDownloadEngine.getBtTotalCount(taskId);
	}

	public String getTaskInfoId(final int taskID) {
		return mDownloadEngine.getTaskInfoId(taskID);
	}

	public String decodeBase64(final String base) {
		return mDownloadEngine.decodeBase64(base);
	}

	/**
	 * 获取运行的任务数量
	 * 
	 */
	public int getRunningTaskCount() {
		return mDownloadEngine.getRunningTaskCount();
	}

	public int getUnfinishedTaskCount() {
		return mDownloadEngine.getUnfinishedTaskCount();
	}

	/**
	 * 获取下载中的任务列表
	 * 
	 */
	public List<TaskInfo> getRunningTasks() {
		return mDownloadEngine.getRunningTasks();
	}

	/**
	 * 获取已经下载完成的任务列表
	 * 
	 */
	public List<TaskInfo> getFinishedTasks() {
		return mDownloadEngine.getFinishedTasks();
	}

	/**
	 * 获取失败和等待中的任务列表
	 * 
	 */
	public List<TaskInfo> getOtherTasks() {
		return mDownloadEngine.getOtherTasks();
	}

	public int startVipAccelerateMode(final TaskInfo task) {
		return mDownloadEngine.startVipAccelerateMode(task);
	}

	public int startVipLiXianAccelerateMode(final TaskInfo task) {
		return mDownloadEngine.startVipLiXianAccelerateMode(task);
	}

	public boolean startAllTasksToP2PAccelerateMode() {
		return mDownloadEngine.setAllTasksIntoAccelerateChannel();
	}

	public boolean startAllTasksToVipAccelerateMode() {
		return mDownloadEngine.setAllTasksIntoVipAccelerateChannel();
	}

	public boolean startAllTasksToVipLiXianAccelerateMode() {
		return mDownloadEngine.setAllTasksIntoVipLiXianAccelerate();
	}

	public int startVipLiXianAccelerate(final Handler listener,
			final int taskid) {
		// Argument order differs from this method's own: the manager takes the task id first and
		// the handler second.
		return mLiXianManager.startVipLiXianAccelerate(taskid, listener);
	}

	public int getLiXianAccelerateSpeed() {
		return mLiXianManager.getAccelerateSpeed();
	}

	public TaskLiXianInfo getTaskLiXianInfo(final int taskID) {
		return mLiXianManager.getTaskLiXianInfo(taskID);
	}

	static public final int MSG_CONFIG_ERROR = 1;
	static public final int START_SET_HINT_DIALOG = 100;

	public class NetworkMonitorReceiver extends BroadcastReceiver {
		public NetworkMonitorReceiver() {

		}

		@Override
		public void onReceive(Context context, Intent intent) {
			XLLog.log(TAG, "Get Network Action:" + intent.getAction());
			// Only connectivity broadcasts are acted on, and the filter registered in
			// startNetworkMonitor admits no other action.
			if (intent.getAction().equals(
					ConnectivityManager.CONNECTIVITY_ACTION)) {
				XLLog.log(TAG, "Target Action:" + intent.getAction());
				// The network type is recomputed from the context on each broadcast, cached in
				// mNetType and pushed to the engine.
				mNetType = NetHelper.getNetType(context);

				mDownloadEngine.setNetType(mNetType);
			}
		}
	};

	public class SDcardMonitorReceiver extends BroadcastReceiver{

		public SDcardMonitorReceiver(){
			
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
		}
		
	};
	
	private NetworkMonitorReceiver mNetworkReceiver;
	private SDcardMonitorReceiver mSdcardReceiver;
	/**
	 * Stays -1 until the first connectivity broadcast arrives.
	 */
	private int mNetType = -1;

	private ScreenState mScreenState;
	private ScreenStateReceiver mScreenStateReceiver;

	public interface ScreenStateListener {
		public void onScreenStateChange(boolean isScreenOn);
	}

	public class ScreenStateReceiver extends BroadcastReceiver {
		private ScreenStateListener mScreenStateListener;

		public void setScreenStateListener(final ScreenStateListener listener) {
			mScreenStateListener = listener;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only screen on and off are handled, and they map to true and false; any other action
			// is ignored.
			if (Intent.ACTION_SCREEN_ON.equals(action)) {
				mScreenStateListener.onScreenStateChange(true);
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				mScreenStateListener.onScreenStateChange(false);
			}
		}

	};

	// ScreenStateListener start
	private class ScreenState implements ScreenStateListener {
		@Override
		public void onScreenStateChange(final boolean isScreenOn) {
			// Screen state changes are forwarded to the engine unchanged.
			mDownloadEngine.screenSateChange(isScreenOn);
		}
	}

	// ScreenStateListener end

	private void startScreenMonitor() {
		mScreenState = new ScreenState();
		mScreenStateReceiver = new ScreenStateReceiver();
		mScreenStateReceiver.setScreenStateListener(mScreenState);
		IntentFilter screen = new IntentFilter();
		screen.addAction(Intent.ACTION_SCREEN_ON);
		screen.addAction(Intent.ACTION_SCREEN_OFF);
		// Screen on and off broadcasts reach only receivers registered at runtime, which is why
		// this is done in code rather than in a manifest.
		registerReceiver(mScreenStateReceiver, screen);
	}

	private void startSDcardMonitor() {
		mSdcardReceiver = new SDcardMonitorReceiver();
		IntentFilter sdcardFilter = new IntentFilter();
		sdcardFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		sdcardFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		sdcardFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		sdcardFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		sdcardFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		sdcardFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTABLE);
		sdcardFilter.addAction(Intent.ACTION_MEDIA_SHARED);
		// Media broadcasts carry file: data URIs, and a filter without this scheme would not match
		// them.
		sdcardFilter.addDataScheme("file");
		registerReceiver(mSdcardReceiver, sdcardFilter);
	}
	
	private void startNetworkMonitor() {
		mNetworkReceiver = new NetworkMonitorReceiver();
		IntentFilter netFilter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mNetworkReceiver, netFilter);
	}

	private void stopAllMonitor() {
		// All three receivers registered in onCreate are removed; unregisterReceiver throws
		// IllegalArgumentException for a receiver that was never registered, so this must follow a
		// completed onCreate.
		unregisterReceiver(mSdcardReceiver);
		unregisterReceiver(mNetworkReceiver);
		unregisterReceiver(mScreenStateReceiver);
	}

	/**
	 * Each char in the class (ASCII and full-width colon, exclamation and question marks,
	 * asterisk, pipe, angle brackets, plain and curly double quotes, slash and backslash) becomes
	 * an underscore. For example "a/b?c.mp4" becomes "a_b_c.mp4". For null input the
	 * NullPointerException is caught, normFileName stays null and the original null is returned.
	 */
	private static String normalizeFileName(final String orignalFileName) {
		String normFileName = null;
		try {
			// In the Java string "\\\\" becomes the regex \\, which matches one backslash.
			normFileName = orignalFileName.replaceAll(
					"[:：\\*\\?|\"\\<\\>“”!！？/\\\\]", "_");
		} catch (PatternSyntaxException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		// normFileName is still null only if replaceAll threw, so any failure returns the input
		// unchanged.
		if (normFileName == null) {
			normFileName = orignalFileName;
		}
		return normFileName;
	}

	public String getIMEI() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		String imei = tm.getDeviceId();

		// When the telephony manager reports no device id, a fixed string of fifteen zeros is
		// returned instead, so callers never get null.
		if (imei == null) {
			imei = "000000000000000";
		}
		return imei;
	}

	public String getSystemInfo() {
		// The result is built as SDK level, release, manufacturer and model joined by underscores,
		// for example "19_4.4.2_Maker_Model".
		String sdk_ver = android.os.Build.VERSION.SDK;
		sdk_ver += "_";
		sdk_ver += android.os.Build.VERSION.RELEASE;
		sdk_ver += "_";
		sdk_ver += android.os.Build.MANUFACTURER;
		sdk_ver += "_";
		sdk_ver += android.os.Build.MODEL;
		return sdk_ver;

	}

	private int screenWidth;
	private int screenHeight;

	public int getScreenWidth() {
		// Zero means "not fetched yet". One getScreenSize call fills both width and height from
		// DevConfig, and a zero from DevConfig makes each later call fetch again.
		if (screenWidth == 0) {
			this.getScreenSize();
		}

		return screenWidth;
	}

	public int getScreenHeight() {
		if (screenHeight == 0) {
			this.getScreenSize();
		}

		return screenHeight;
	}
	
	/**
	 * Parameter lists for looking up the foreground methods by reflection: startForeground(int,
	 * Notification), and a boolean for the other two.
	 */
	private static final Class<?>[] mSetForegroundSignature = new Class[] { boolean.class };
	private static final Class<?>[] mStartForegroundSignature = new Class[] { int.class, Notification.class };
	private static final Class<?>[] mStopForegroundSignature = new Class[] { boolean.class };

	private Method mSetForeground;
	private Method mStartForeground;
	private Method mStopForeground;
	/**
	 * The argument arrays are reused; each compat call fills them again before invoking.
	 */
	private Object[] mSetForegroundArgs = new Object[1];
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];
	
	private int mForegroundID = 111;

	private void initForeground() {
		try {
			// getMethod finds public methods of the runtime class, including inherited ones. If
			// either lookup fails, both are set to null and setForeground is tried instead.
			mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
			mStopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature);
			return;
		} catch (NoSuchMethodException e) {
			mStartForeground = mStopForeground = null;
		}
		try {
			mSetForeground = getClass().getMethod("setForeground", mSetForegroundSignature);
		} catch (NoSuchMethodException e) {
			mSetForeground = null;
		}
	}
	
	private boolean invokeMethod(Method method, Object[] args) {
		boolean ret = false;
		try {
			// Returns true only when the invocation completes; InvocationTargetException and
			// IllegalAccessException are swallowed and give false.
			method.invoke(this, args);
			ret = true;
		} catch (InvocationTargetException e) {
		} catch (IllegalAccessException e) {
		}
		return ret;
	}
	
	private void startForegroundCompat(int id, Notification notification) {
		boolean ret = false;
		if (mStartForeground != null) {
			mStartForegroundArgs[0] = Integer.valueOf(id);
			mStartForegroundArgs[1] = notification;
			ret = invokeMethod(mStartForeground, mStartForegroundArgs);
			if(ret){
				XLLog.log(TAG, "startForegroundCompat<startForeground>");
			}
			// The method returns after trying startForeground whether or not it succeeded, so
			// setForeground is only tried when startForeground was not found.
			return;
		}

		mSetForegroundArgs[0] = Boolean.TRUE;
		ret = invokeMethod(mSetForeground, mSetForegroundArgs);
		if(ret){
			XLLog.log(TAG, "startForegroundCompat<setForeground:true>");
		}
	}

	private void stopForegroundCompat(int id) {
		boolean ret = false;
		if (mStopForeground != null) {
			// true is passed to stopForeground, which also removes the foreground notification.
			mStopForegroundArgs[0] = Boolean.TRUE;
			ret = invokeMethod(mStopForeground, mStopForegroundArgs);
			if(ret){
				XLLog.log(TAG, "stopForegroundCompat<stopForeground>");
			}
			return;
		}

		mSetForegroundArgs[0] = Boolean.FALSE;
		ret = invokeMethod(mSetForeground, mSetForegroundArgs);
		if(ret){
			XLLog.log(TAG, "stopForegroundCompat<setForeground:false>");
		}
	}

	/**
	 * Remote interface for other processes. It also holds the local DownloadBinder that
	 * same-process clients unwrap in onServiceConnected.
	 */
	public class BinderWrapper extends IDownloadService.Stub {

		private DownloadBinder mDownloadBinder = new DownloadBinder();

		@Override
		public boolean createTaskByUrl(final String url,
				final String fileName, final String mainApkId,
				final String subApkId) throws RemoteException {
			XLLog.log(TAG, "createTaskByUrl" + " fileUrl = " + url
					+ " fileName = " + fileName + " mainApkId = " + mainApkId
					+ " subApkId = " + subApkId);
			// Fixed defaults: size 0, no referrer or cookie, started automatically, report type 4,
			// notification flag 1, no handler. The file name is still normalized by
			// createDownloadTaskByUrl.
			boolean ret = createDownloadTaskByUrl(url, fileName, 0, null,
					null, false, 4, null, 1, null, null);
			XLLog.log(TAG, "ret = " + ret);
			return ret;
		}

		public DownloadBinder getDownloadBinder() {
			return mDownloadBinder;
		}

		@Override
		public ExternTaskInfo getTaskInfo(final String url)
				throws RemoteException {
			XLLog.log(TAG, "getTaskInfo url = " + url);
			ExternTaskInfo externInfo = new ExternTaskInfo();
			List<TaskInfo> list = getTaskList();
			// Returns the first task whose URL matches exactly, or null when none does.
			for (final TaskInfo info : list) {
				if (url.equals(info.mUrl)) {
					// Only status, URL, name, size and path are copied into the parcelable result.
					externInfo.mStatus = info.mTaskState;
					externInfo.mFileUrl = info.mUrl;
					externInfo.mFileName = info.mFileName;
					externInfo.mFileSize = info.mFileSize;
					externInfo.mFilePath = info.mFilePath;
					return externInfo;
				}
			}
			return null;
		}
	}

	public class DownloadBinder extends Binder {
		public DownloadService getService() {
			// Returns the enclosing service instance itself, which is only usable inside this
			// process.
			return DownloadService.this;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		XLLog.log(TAG, "onStartCommand---------");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		XLLog.log(TAG, "onUnbind--------");
		return super.onUnbind(intent);
	}

	@Override
	public void onRebind(Intent intent) {
		XLLog.log(TAG, "onRebind------------");
		super.onRebind(intent);
	}

	private Handler mConfigErrorHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate() {
		XLLog.log(TAG, "onCreate");
		super.onCreate();
		// The engine and manager are only created when the fields are still null, so existing
		// instances are kept.
		if (mDownloadEngine == null) {
			mDownloadEngine = new DownloadEngine(this);
		}
		if (mLiXianManager == null) {
			mLiXianManager = LiXianManager.createInstance(this);
		}
		
		initForeground();
		// The service goes to the foreground at once, with an empty Notification and the fixed
		// mForegroundID.
		startForegroundCompat(mForegroundID, new Notification());
		
		startSDcardMonitor();
		startNetworkMonitor();
		startScreenMonitor();

		// The settings controller gets a listener that moves all tasks into an acceleration
		// channel whenever one is switched on.
		setAccelerateStateChangedListener();

		// The handler was built at field initialization on the creating thread's looper, and it
		// only does the default Handler handling.
		mDownloadEngine.setConfigErrorHandler(mConfigErrorHandler);
	}

	private void setAccelerateStateChangedListener() {
		SettingStateController.getInstance().setStateListener(new SettingStateController.IOnStateChanged() {
            @Override
            public void onStateHighSpeedChannelChanged(boolean state) {
                // Only a switch to true moves tasks; turning a setting off does nothing here, and
                // the two handlers below follow the same rule.
                if (state) {
                    DownloadService.this.startAllTasksToVipAccelerateMode();
                }
            }

            @Override
            public void onStateLiXianAccelerateChanged(boolean state) {
                if (state) {
                    DownloadService.this.startAllTasksToVipLiXianAccelerateMode();
                }
            }

            @Override
            public void onStateAccelerateChanged(boolean state) {
                if (state) {
                    DownloadService.this.startAllTasksToP2PAccelerateMode();
                }
            }});
	}

	@Override
	public void onDestroy() {
		XLLog.log(TAG, "onDestroy");
		super.onDestroy();
		// Receivers and foreground state are released, and the settings listener is cleared so the
		// controller stops referring to this service.
		stopAllMonitor();
		stopForegroundCompat(mForegroundID);
		SettingStateController.getInstance().setStateListener(null);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every bind gets the same wrapper instance, whatever the intent's action.
		XLLog.log(TAG, "onBind<Action: " + intent.getAction() + ">");
		return mBinderWrapper;
	}

	public String getDownloadTaskUrl(final int taskID) {
		return mDownloadEngine.getDownloadTaskUrl(taskID);
	}

	/** 查询之前是否购买过高速通道 */
	public boolean isUserPayForHighSpeedChannel(final int taskID) {
		return mDownloadEngine.isUserPayForHighSpeedChannel(taskID);
	}

	/** 查询任务是否有过离线加速 */
	public boolean isUserDidLiXianAccelerate(final int taskID) {
		return mDownloadEngine.isUserDidLiXianAccelerate(taskID);
	}

	public boolean isDownloading() {
		return mDownloadEngine.isDownloading();
	}

	public int getDownedTaskNum() {
		return mDownloadEngine.getDownedNum();
	}

	public long getDownloadingTotalSpeed() {
		return mDownloadEngine.getDownloadingTotalSpeed();
	}

	public float getDownloadingAverProgress() {
		return mDownloadEngine.getDownloadingAverProgress();
	}

	public long getHadDLTotalSize() {
		return mDownloadEngine.getHadDLTotalSize();
	}

	public long getNeedDLTotalSize() {
		return mDownloadEngine.getNeedDLTotalSize();
	}

	public List<TaskInfo> getRunningTaskList() {
		return mDownloadEngine.getRunningTaskList();
	}

	public List<TaskInfo> getAllTaskList() {
		return mDownloadEngine.getAllTaskList();
	}

	public void setDownloadPath(final String path) {
		mDownloadEngine.setDownloadPath(path);
	}

	public int setGlobalTaskNum(final int num) {
		return mDownloadEngine.setGlobalTaskNum(num);
	}

	public int setGlobalDownSpeed(final int speed) {
		return mDownloadEngine.setGlobalDownSpeed(speed);
	}

	public BtTaskItemFileInfo getBtTaskFileInfo(final int taskId,
			final int index) {
		return mDownloadEngine.getBtTaskFileInfo(taskId, index);
	}

	/**
	 * 添加P2P资源
	 */

	public boolean addPeerResource(final int taskId, final int index,
			final String peerId, final int peerCapability,
			final int connetType, final int hostIp, final short tcpPort,
			final short udpPort, final Handler handler) {
		return mDownloadEngine.addPeerResource(taskId, index, peerId,
				peerCapability, connetType, hostIp, tcpPort, udpPort, handler);
	}

	private void getScreenSize() {
		// Both dimensions are filled together, which is why either getter's zero check refreshes
		// both.
		screenWidth = DevConfig.getScreenWidth();
		screenHeight = DevConfig.getScreenHeight();
	}

	/**
	 * 设定当前是否在已完成任务界面
	 * 
	 * @param isOn
	 */
	public void setBeInFinishedTaskPage(final int isOn) {
		// The value is an int rather than a boolean and is forwarded to the engine unchanged.
		mDownloadEngine.setBeInFinishedTaskPage(isOn);
	}

	/**
	 * 设定现在是否正在进行批量创建任务
	 */
	public void setIsBatchCreateTasks(final boolean be) {
		// This only forwards the batch-creation flag; the engine decides how batch creation
		// changes its behavior.
		mDownloadEngine.setBeIsBatchCreateTasks(be);
	}
}
