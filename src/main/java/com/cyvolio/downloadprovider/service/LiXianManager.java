/*
 * Bridges Java to the native methods declared at the end: it loads the native libraries, owns one
 * worker thread with its own Looper, and relays native callbacks and accelerate requests through
 * two Handlers. Native callbacks enter through sendMessage and go either to the worker thread or
 * to the thread that built the manager, and both paths end in sendMessageHandler. A successful
 * accelerate on the worker starts a 1500 ms polling loop that queries task info and pings the
 * caller's Handler. The single instance comes from createInstance, and a completed login pushes
 * user info to native code.
 */
package com.cyvolio.downloadprovider.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.cyvolio.common.log.XLLog;
import com.cyvolio.downloadprovider.member.login.LoginHelper;
import com.cyvolio.xunleitv.vod.protocol.ServerHostManager;
import com.cyvolio.xunleitv.vod.protocol.VodPlayManager;
import com.cyvolio.xunleitv.vod.protocol.VodUrlGetInfo;

/**
 * Suppresses lint's handler-leak warning for the anonymous Handler subclasses created below.
 */
@SuppressLint("HandlerLeak")
public class LiXianManager {
    private static final String TAG = "LiXianManager";
    public  MemberInfo          memberInfo = new MemberInfo();
    private Looper              mLooper;
    private Runnable            mUpdateRunner;
    /**
     * volatile because the worker thread writes it while the constructor's wait loop and callers
     * on other threads read it.
     */
    private volatile Handler    mWorkHandler;
    private MessageThread       mMessageThread;
    private Handler             mListener;
    private Context             mContext;
    /**
     * Bound to the Looper of the thread running the constructor, because the no-argument Handler
     * constructor is used; that thread must already have a Looper or construction throws.
     */
    private Handler             mUpdateHandler;
    private int                 accerateSpeed = 0;
    /**
     * Starts at -1, so the speed poll skips native queries until a positive task id has been set.
     */
    private int                 taskid = -1;
    /**
     * Holds the last liXianAccelerate result; the speed poll zeroes accerateSpeed whenever it is
     * nonzero.
     */
    private int                 retValue = 0;

    /**
     * JNI_CALLBACK is handled by both Handlers, and the other codes only by the worker thread.
     */
    private static final int          JNI_CALLBACK   = 2000;
    private static final int          LIXIAN_MANAGER_INIT = 0;
    private static final int          LIXIAN_MANAGER_UNINIT = 1;
    private static final int          LIXIAN_MANAGER_ACCELERATE = 1000;
    private static final int          LIXIAN_MANAGER_ACCELERATE_SPEED = 1001;

    private static volatile LiXianManager mInstance;
    private static Object        lockObject;

    static {
        // initIDs and initJniFields run only after all seven libraries have loaded, and lockObject
        // exists before any static method can run. If a load fails, the error escapes class
        // initialization and the class cannot be used.
        System.loadLibrary("xl_common");
        System.loadLibrary("et_socket_proxy");
        System.loadLibrary("embed_thunder");
        System.loadLibrary("embed_thunder_manager");
        System.loadLibrary("mediaserver");
        System.loadLibrary("xldpbrothers");
        System.loadLibrary("xldplixian");
        initIDs();
        initJniFields();
        lockObject = new Object();
    }

    /**
     * Blocks by spinning until the worker thread has created its Handler, and must run on a thread
     * that has a Looper because of mUpdateHandler.
     */
    LiXianManager(DownloadService context) {
        mContext = context;
        createUpdateHandler();
        mMessageThread = new MessageThread();
        mMessageThread.start();
        // Waits for the worker thread's handler, so callers can post as soon as this returns.
        while (mWorkHandler == null) Thread.yield();

        // Each construction registers a new observer; only a completion with reason 0 and error
        // code 0 pushes user info to native code.
        LoginHelper.getInstance().addLoginCompletedObserver(new LoginHelper.LoginCompletedObserver() {
            @Override
            public void OnLoginCompleted(int reason, int errCode, boolean autoLogin) {
			    if (reason == 0 && errCode == 0) {
			    	Log.d("LiXianManager", "lixian setuserinfo");
			    	setUserInfo();
			    }
            }
        });
    }

    /**
     * Double-checked creation; the first caller's service becomes the context, and later arguments
     * are ignored. The instance is published once startManage has run.
     */
    public static LiXianManager createInstance(DownloadService context) {
        // getInstance returns null until this has finished once, and a concurrent caller waits on
        // lockObject rather than building a second manager.
        if (mInstance == null) {
            synchronized (lockObject) {
                if (mInstance == null) {
                    LiXianManager manager = new LiXianManager(context);
                    // Here native init runs on the calling thread, not on the worker thread used
                    // by startLiXianManage.
                    manager.startManage();
                    mInstance = manager;
                }
            }
        }
        return mInstance;
    }

    public static LiXianManager getInstance() {
        return mInstance;
    }

	/**
	 * Records the listener and task id for the polling loop, then hands the native call to the
	 * worker thread. The 0 returned only means the request was queued; the native result lands in
	 * retValue later.
	 */
	public int startVipLiXianAccelerate(int taskId, Handler msg) {
		XLLog.log("lixian", "lixianaccelerate");
		mListener = msg;
		taskid = taskId;
		// mWorkHandler is set by the worker thread; the constructor waits for it.
		Message message = mWorkHandler.obtainMessage(LIXIAN_MANAGER_ACCELERATE);
		message.arg1 = taskId;
		message.sendToTarget();

		return 0;
	}

    void stopLiXianManage(Handler callback, int param) {
        if (mWorkHandler != null) {
            // The uninit message is queued before the quit, which lets what is already queued run,
            // so stopManage runs last on the worker thread.
            mWorkHandler.obtainMessage(LIXIAN_MANAGER_UNINIT, param, 0, callback).sendToTarget();
            // After quitSafely, messages due later and any new posts to mWorkHandler are not
            // delivered, and that includes UpdateRunner's delayed reposts.
            mLooper.quitSafely();
        }
    }

    /**
     * Queues native init on the worker thread, and does nothing if the worker Handler is missing.
     */
    void startLiXianManage(Handler callback, int param) {
        if (mWorkHandler != null) {
            mWorkHandler.obtainMessage(LIXIAN_MANAGER_INIT, param, 0, callback).sendToTarget();
        }
    }

    private void startManage(){
    	XLLog.log(TAG, "startLiXianManage");
        init(mContext, this);
    }

    private void stopManage(){
    	XLLog.log(TAG, "stopLiXianManage");
        // Clearing mUpdateRunner also stops UpdateRunner from rescheduling itself.
        stopUpdateLiXianTask();
    }

    static public void javaLog(String tag, String log) {
	    XLLog.log(tag, log);
	}

    /**
     * Runs JNI callbacks on the constructing thread; any other message code is only logged.
     */
    private void createUpdateHandler() {
        mUpdateHandler = new Handler() {
            public void handleMessage(Message msg) {
            	XLLog.log("UpdateHandler", "start :" + msg.toString());	            
                switch (msg.what) {
                case JNI_CALLBACK:
                    Bundle data = msg.getData();
                    sendMessageHandler(data.getInt("callBack"), data.getInt("userData"));
                    break;
                };

                XLLog.log("UpdateHandler", "end :" + msg.toString());
            }
        };
    }

    private class MessageThread extends Thread {
        public MessageThread() {
            super(TAG);
        }

        public void run() {
            Looper.prepare();
            // mLooper is written before the volatile mWorkHandler, so any thread that sees a
            // non-null handler also sees the Looper that stopLiXianManage quits.
            mLooper = Looper.myLooper();
            // Assigned from the worker thread; the constructor waits until it is set.
            mWorkHandler = new Handler() {
                public void handleMessage(Message msg) {
                	XLLog.log("WorkHandler", "start :" + msg.toString());	
                    switch (msg.what) {
                    case JNI_CALLBACK:
                        Bundle data = msg.getData();
                        sendMessageHandler(data.getInt("callBack"), data.getInt("userData"));
                        break;
                    case LIXIAN_MANAGER_INIT:
                    	startManage();
                        break;
                    case LIXIAN_MANAGER_UNINIT:
                    	stopManage();
                        break;
                    case LIXIAN_MANAGER_ACCELERATE:
                    	// The result is kept for the speed poll. Polling starts only on 0, and a
                    	// failure leaves any poll already running in place.
                    	retValue = liXianAccelerate(msg.arg1);
                        if(retValue == 0){
                        	startUpdateLiXianTask();
                        }
                        break;
                    case LIXIAN_MANAGER_ACCELERATE_SPEED:
                    	// The native query is skipped while taskid is not positive, and a nonzero
                    	// result from the last accelerate resets the reported speed to 0.
                    	if(taskid > 0){
                    		getLiXianInfo(taskid);
                    		if(retValue != 0)
                    			accerateSpeed = 0;
                    	}
                    	break;
                    };
                    
                    XLLog.log("WorkHandler", "end :" + msg.toString());
                }
            };

            // Processes messages until stopLiXianManage quits this Looper.
            Looper.loop();
        }

        public void start() {
            // Clearing the field before the thread starts makes the constructor wait for this
            // thread's own handler.
            mWorkHandler = null;
            super.start();
        }
    }

    /**
     * Routes a native callback: isWorkThread 1 goes to the worker thread and 0 to the constructing
     * thread. Any other value, or a missing Handler, drops the callback; both paths pass callBack
     * and userData in a Bundle.
     */
    void sendMessage(int callBack, int userData, int isWorkThread) {

        if (1 == isWorkThread) {
            if (mWorkHandler != null) {
                Message data = mWorkHandler.obtainMessage(JNI_CALLBACK);
                Bundle bundle = new Bundle();
                bundle.putInt("callBack", callBack);
                bundle.putInt("userData", userData);
                data.setData(bundle);
                data.sendToTarget();
            }
        } else if (0 == isWorkThread) {
            if (mUpdateHandler != null) {
            	Message data = mUpdateHandler.obtainMessage(JNI_CALLBACK);
                Bundle bundle = new Bundle();
                bundle.putInt("callBack", callBack);
                bundle.putInt("userData", userData);
                data.setData(bundle);
                data.sendToTarget();
                
            }
        }
    }
    
    /**
     * One poll tick queues a task-info query on the worker and sends an empty message with what 0
     * to the accelerate listener, if there is one.
     */
    void updateLiXianAccelerateSpeed(){
    	mWorkHandler.obtainMessage(LIXIAN_MANAGER_ACCELERATE_SPEED).sendToTarget();
        if (mListener != null)
        	mListener.obtainMessage().sendToTarget();
    }
  
    /**
     * Reposts itself every 1500 ms while mUpdateRunner is non-null. Exceptions from a tick are
     * swallowed so one failure does not end the loop, and pending copies of mUpdateRunner are
     * removed before each repost.
     */
    public class UpdateRunner implements Runnable {
        public void run() {
            try {
            	updateLiXianAccelerateSpeed();
            } catch (Exception e) {
            }

            if (mUpdateRunner != null) {
                mWorkHandler.removeCallbacks(mUpdateRunner);
                mWorkHandler.postDelayed(this, 1500);
                XLLog.log(TAG, "updateRunner post delayed 1500ms");
            }
        }
    }   
    
    /**
     * Starts polling only once, so a second successful accelerate while polling is active posts
     * nothing new.
     */
    private void startUpdateLiXianTask() {
        if (mUpdateRunner == null) {
            mUpdateRunner = new UpdateRunner();
            mWorkHandler.post(mUpdateRunner);
        }
    }
    
    /**
     * Removal comes before nulling, so removeCallbacks gets the runnable that is actually queued.
     */
    private void stopUpdateLiXianTask() {
        mWorkHandler.removeCallbacks(mUpdateRunner);
        mUpdateRunner = null;
    }
    
    public int getAccelerateSpeed(){
    	XLLog.log("LiXianManager", "accelerate Speed" + accerateSpeed);
    	return accerateSpeed;  
    	
    }

	public TaskLiXianInfo getTaskLiXianInfo(int taskID) {
		return getLiXianInfo(taskID);
	}
	
	/**
	 * 判断返回的VodUrl是否为空
	 * @param urlNormal
	 * @param urlHigh
	 * @return 空返回ture，不为空返回false
	 */
	private boolean checkVodUrlIsEmpty(String urlNormal, String urlHigh) {
		// trim makes whitespace-only URLs count as empty, and both URLs must be empty for the
		// result to be true.
		boolean bNormalEmpty = urlNormal == null || urlNormal.trim().equals("");
		boolean bHighEmpty = urlHigh == null || urlHigh.trim().equals("");
		return (bNormalEmpty && bHighEmpty);
	}
	
	public void jniCall_getVodUrlCallBack(int ret, String normal_vod_url, long normal_size, 
			String high_vod_url, long high_size, int is_down, long file_size, 
			String cid,String gcid,String file_name, String orin_url,int file_type ) {
	    
		/*首先判断是否为空*/
		boolean isEmpty = checkVodUrlIsEmpty(normal_vod_url,high_vod_url);
		// A nominal success with no usable URL becomes -5000; e.g. ret 0 with normal "  " and high
		// null gives -5000, while ret 0 with only the high URL set stays 0.
		if(ret == 0 && isEmpty){
			ret = -5000;
		}
		
		// Every argument is copied unchanged, even when ret is an error code.
		VodUrlGetInfo callback_info = new VodUrlGetInfo();
		callback_info.normal_vod_url = normal_vod_url;
		callback_info.normal_size = normal_size;
		callback_info.high_vod_url = high_vod_url;
		callback_info.high_size = high_size;
		callback_info.is_down = is_down;
		callback_info.file_size = file_size;
		callback_info.cid = cid;
		callback_info.gcid = gcid;
		callback_info.file_name = file_name;
		callback_info.orin_url = orin_url;
		callback_info.file_type = file_type;
		
		// The listener receives the possibly rewritten ret.
		VodPlayManager.getInstance().onGetVodUrlCallBack(ret, callback_info);
		
		// initLiXianHost runs only after the callback has been delivered, so the listener sees 403
		// before it runs.
		if (ret == 403) {
			//403 download env is error
			new ServerHostManager().initLiXianHost();
		}
	}    
	
	public static native int initIDs();
	private static native int initJniFields();
	private static native void sendMessageHandler(int callBack, int userData);
	public native int init(Context mContext, LiXianManager m);
	public native int getVodUrl(int deviceWidth, int deviceHeight, String cid,
			String gcid, long fileSize, int fileType, int isDown, String fileName,
			String orinUrl);

	public native int reDownloadLxTask(long taskID);
	public native int queryShubByUrl(String taskName);
	public native int liXianAccelerate(int taskId);
	 public native int setLiXianMode(int mResLevel,boolean clearFailedReq);
	public native void setUserInfo();
	
	public native int getMemberInfo();//ret is result    
	public native int deleteLxTask(long mLxTaskId);
	public native int delayLxTask(long mLxTaskId); 
	public native  TaskLiXianInfo getLiXianInfo(int taskID);	
    public native int getMemberSpace();

    public native int getAllLixianTasks(int pageNo, int countPerPage);
    
    public native int getAllLixianBTTasks(long tcId);

    public native int getLxTaskListByLxType(int lxType);

    public native void setJumpkey();
    
    public interface LixianJNIObserver{
    	void onDelayCallback(int result, int rcode, long lixianID);
    	void onGetAllTask(int result, boolean isOver, int taskNum, int curNum, int errcode);    	
    	void onGetAllBTTask(boolean isOver);
    	void onTaskAdd(CloudTaskInfo info);
        void onBTTaskAdd(CloudTaskInfo info);
    	void onLixianLoginCallback(boolean isLoginSuc);
        void onDelCallback(int result, long mLxTaskId);
    }
    
}
