/*
 * Test harness that drives the download service and logs whatever it reports back. The constructor
 * registers one static handler for task state changes and for periodic progress updates. The same
 * handler is passed to the create and delete calls, so all replies reach the single message
 * listener, which casts msg.obj by message type and writes a log line. Callers get nothing back;
 * results show up only in the log.
 */
package com.cyvolio.downloadprovider.service.test;

import android.content.Context;
import android.os.Message;

import com.cyvolio.common.androidutil.HandlerUtil;
import com.cyvolio.common.log.XLLog;
import com.cyvolio.downloadprovider.service.DownloadEngine;
import com.cyvolio.downloadprovider.service.DownloadService;
import com.cyvolio.downloadprovider.service.TaskInfo;
import com.cyvolio.xunleitv.download.DownloadUtil;

import java.util.ArrayList;
import java.util.List;

public class TestDriverDownloadService {

	public final static String TAG = "TestDriverDownloadService";

	private Context mContext;

	/**
	 * Field initializers run before this body, so mDownloadHandler is already built when it is
	 * registered here.
	 */
	public TestDriverDownloadService(Context context) {
		mContext = context;
		// 监听download任务状态改变
		DownloadService.getInstance().addTaskStateChangedListener(
				mDownloadHandler);
		// 定时回调下载中任务数据状态，诸如速度等
		DownloadService.getInstance().startTaskProgressByHandler(
				mDownloadHandler);
	}

	/**
	 * Dispatches on msg.what and assumes msg.obj holds the type named in each case's comment;
	 * codes not listed fall to default and are ignored.
	 */
	private HandlerUtil.MessageListener mDownloadMsgListener = new HandlerUtil.MessageListener() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TaskInfo.TASK_STATE_CHANGED_NOTIFY: {
				// msg.obj 最新的TaskInfo
				TaskInfo taskInfo = (TaskInfo) msg.obj;
				// Stays empty if the state matches none of the six constants, so the log line then
				// shows a blank state.
				String stateString = "";
				if (taskInfo.mTaskState == TaskInfo.STATE_WAITING) {
					stateString = "STATE_WAITING";
				} else if (taskInfo.mTaskState == TaskInfo.STATE_RUNNING) {
					stateString = "STATE_RUNNING";
				} else if (taskInfo.mTaskState == TaskInfo.STATE_PAUSED) {
					stateString = "STATE_PAUSED";
				} else if (taskInfo.mTaskState == TaskInfo.STATE_SUCCESS) {
					stateString = "STATE_SUCCESS";
				} else if (taskInfo.mTaskState == TaskInfo.STATE_FAILED) {
					stateString = "STATE_FAILED";
				} else if (taskInfo.mTaskState == TaskInfo.STATE_DELETED) {
					stateString = "STATE_DELETED";
				}
				XLLog.log(TAG, "TASK_STATE_CHANGED_NOTIFY,  " + stateString
						+ ", url = " + taskInfo.mUrl);
			}
				break;
			// 任务处理线程返回的关于任务创建的消息:
			case TaskInfo.ADD_TASK_SUCCESS: {
				// msg.obj 新创建的TaskInfo
				TaskInfo taskInfo = (TaskInfo) msg.obj;
				XLLog.log(TAG, "ADD_TASK_SUCCESS, url = " + taskInfo.mUrl);
			}
				break;
			case TaskInfo.ADD_TASK_FAILED: {
				// msg.obj 新创建的TaskInfo
				TaskInfo taskInfo = (TaskInfo) msg.obj;
				XLLog.log(TAG, "ADD_TASK_FAILED, url = " + taskInfo.mUrl);
			}
				break;
			case TaskInfo.DELETE_TASK: {
				// msg.arg1 errCode
				// msg.arg2 taskId
				// msg.obj 被删除的任务
				int errCode = msg.arg1;
				int taskId = msg.arg2;
				TaskInfo deletedTask = (TaskInfo) msg.obj;
				XLLog.log(TAG, "DELETE_TASK, ret = " + errCode + ", taskId = "
						+ taskId);
			}
				break;
			case TaskInfo.DELETE_TASKS: {
				// msg.arg1 errCode
				// msg.obj 删除失败的list
				int errCode = msg.arg1;
				@SuppressWarnings("unchecked")
				ArrayList<TaskInfo> errTaskInfoList = (ArrayList<TaskInfo>) msg.obj; 
				XLLog.log(TAG, "DELETE_TASKS, errCount = " + errCode);
			}
				break;
			case TaskInfo.UPDATE_ALL_RUNNING_TASK: {
				@SuppressWarnings("unchecked")
				List<TaskInfo> allList = (List<TaskInfo>) msg.obj;
				// The periodic update can carry tasks in any state; only those in STATE_RUNNING
				// are logged, one detail line each.
				for (TaskInfo taskInfo : allList) {
					if (taskInfo.mTaskState == TaskInfo.STATE_RUNNING) {
						XLLog.log(TAG, DownloadUtil.detailStateToString(taskInfo));
					}
				}
			}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Must stay below mDownloadMsgListener: initializers run in text order, so moving this above
	 * it would hand the handler a null listener.
	 */
	private HandlerUtil.StaticHandler mDownloadHandler = new HandlerUtil.StaticHandler(
			mDownloadMsgListener);

	/**
	 * Logs the new list size, and changedToBigSize appears as "add" in the log line.
	 */
	private DownloadEngine.OnTaskListSizeChangedListener mOnTaskListSizeChangedListener = new DownloadEngine.OnTaskListSizeChangedListener() {

		@Override
		public void onChanged(List<TaskInfo> taskList, boolean changedToBigSize) {
			XLLog.log(TAG,
					"OnTaskListSizeChangedListener, list size = "
							+ taskList.size() + ", add = " + changedToBigSize);
		}
	};

	public void deleteDownloadTask(int taskId) {
		// Passed as the file-deletion argument, with mDownloadHandler given so any reply reaches
		// the DELETE_TASK case.
		int deleteDownloadFile = 1;
		DownloadService
				.getInstance()
				.deleteDownloadTask(taskId, deleteDownloadFile, mDownloadHandler);
	}

	/**
	 * Creates a task for a fixed URL with every optional argument left null, zero or false; the
	 * outcome is logged by the ADD_TASK_SUCCESS or ADD_TASK_FAILED case.
	 */
	public void createDownloadTask() {
		String url = "http://gdown.baidu.com/data/wisegame/44d121537b5b4617/ditiepaoku_46.apk?id=23";
		String downloadName = null;
		long fileSize = 0;
		String productTempUrl = null;
		String productCookie = null;
		boolean manual = false;
		int downloadReportType = 0;
		String downloadFrom = null;
		int downloadSource = 0;
		String postUrl = null;
		DownloadService.getInstance().createDownloadTaskByUrl(url, downloadName,
				fileSize, productTempUrl, productCookie, manual,
				downloadReportType, downloadFrom, downloadSource, postUrl,
				mDownloadHandler);
	}
}
