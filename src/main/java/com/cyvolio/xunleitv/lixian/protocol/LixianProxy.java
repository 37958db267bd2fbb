/*
 * Wraps the offline-task calls of LiXianManager and turns the engine's callbacks into calls on one
 * LixianProxyInterface observer. The constructor registers this object as the engine's observer.
 * Task and BT sub-task lists arrive entry by entry through onTaskAdd or onBTTaskAdd into
 * mTempTaskInfos. A completion callback then hands the whole list to the observer. A request that
 * fails to start, or that arrives while another list request is pending, is posted to mHandler.
 * Its listener calls the same do* methods with failure values, so the observer hears back either
 * way.
 */
package com.cyvolio.xunleitv.lixian.protocol;

import android.os.Message;

import com.cyvolio.common.androidutil.HandlerUtil;
import com.cyvolio.downloadprovider.service.CloudTaskInfo;
import com.cyvolio.downloadprovider.service.DownloadService;
import com.cyvolio.downloadprovider.service.LiXianManager;
import com.cyvolio.downloadprovider.service.MemberInfo;
import com.cyvolio.xunleitv.R;
import com.cyvolio.xunleitv.XLTVApplication;
import com.cyvolio.xunleitv.ui.CustomToast;

import java.util.ArrayList;

public class LixianProxy implements LiXianManager.LixianJNIObserver{

    /**
     * Message codes for mHandler; each makes messageListener call the matching do* method, so a
     * local failure reaches the observer the same way an engine callback does.
     */
    public static final int MSG_FAIL_GET_LIXIAN_TASK   = 0;
    public static final int MSG_FAIL_DELAY_TASK        = 1;
    public static final int MSG_FAIL_DEL_TASK          = 2;
    public static final int MSG_FAIL_GET_BTSUB_TASK   = 3;
    
    private LixianProxyInterface        mObserver;
    /**
     * Holds the entries delivered one by one for the current list request. It is cleared when a
     * new request starts. The observer is given this same list object, so a later request empties
     * what it received.
     */
    private ArrayList<CloudTaskInfo>    mTempTaskInfos = new ArrayList<CloudTaskInfo>();
    /**
     * True when no list request is outstanding. getLiXianTask and getBTTask share it, so only one
     * list request of either kind can be pending; doGetAllTask and doGetAllBTTask set it back to
     * true.
     */
    private boolean                     mHasReceResponse = true;
    
    private HandlerUtil.MessageListener messageListener = new HandlerUtil.MessageListener() {
        
        @Override
        public void handleMessage(Message msg) {
            // Failure messages carry no data, so each case reports fixed failure values: error
            // code -1, zero counts and a zero task id.
            switch(msg.what)
            {
            case MSG_FAIL_GET_LIXIAN_TASK:
                doGetAllTask(-1, false, 0, 0, 0);
                break;
            case MSG_FAIL_DELAY_TASK:
                doDelayCallback(-1, 0, 0);
                break;
                
            case MSG_FAIL_DEL_TASK:
                doDelCallback(-1, 0);
                break;
                
            case MSG_FAIL_GET_BTSUB_TASK:
                doGetAllBTTask(false);
                break;
            }
        }
    };
    private HandlerUtil.StaticHandler mHandler = new HandlerUtil.StaticHandler(messageListener);
    
    public LixianProxy(LixianProxyInterface observer){
        
        LiXianManager.getInstance();
        // Registers this proxy with the engine so the On* callbacks below are delivered here.
        DownloadService.getInstance().getEngine().setLixianObserver(this);
        mObserver = observer;
    }
    
    public void setObserver(LixianProxyInterface observer){
        mObserver = observer;
    }
    
    /**
     * Requests one page of tasks; the page number is firstIndex / maxResponseNum in integer
     * division, e.g. firstIndex 45 with maxResponseNum 20 gives page 2, and a maxResponseNum of 0
     * throws ArithmeticException.
     */
    public void getLiXianTask(int firstIndex, int maxResponseNum) {

        if (mHasReceResponse) {
            mHasReceResponse = false;
            mTempTaskInfos.clear();
            int  success = LiXianManager.getInstance().getAllLixianTasks(firstIndex / maxResponseNum, maxResponseNum);
            // A nonzero return means no engine callback will follow, so the failure message is
            // what reports back to the observer and clears the pending flag.
            if(success != 0){
                mHandler.sendEmptyMessage(MSG_FAIL_GET_LIXIAN_TASK);
            }
        } else {
            mHandler.sendEmptyMessage(MSG_FAIL_GET_LIXIAN_TASK);
        }
    }
    
    /**
     * Only a nonzero immediate return is reported from here; otherwise the result comes through
     * onDelayCallback.
     */
    public void delayLixianTask(long task_id){
        int  success = LiXianManager.getInstance().delayLxTask(task_id);
        if(success != 0){
            mHandler.sendEmptyMessage(MSG_FAIL_DELAY_TASK);
        }
    }
    
    /**
     * Same pattern as delayLixianTask; otherwise the result comes through onDelCallback.
     */
    public void delLixianTask(long task_id){
        int  success = LiXianManager.getInstance().deleteLxTask(task_id);
        if(success != 0){
            mHandler.sendEmptyMessage(MSG_FAIL_DEL_TASK);
        }
    }
    
    /**
     * Same gating and failure routing as getLiXianTask, but the list is filled through onBTTaskAdd
     * with the sub-tasks of task_id.
     */
    public void getBTTask(long task_id){
        
        if (mHasReceResponse) {
            mHasReceResponse = false;
            mTempTaskInfos.clear();
            int  success = LiXianManager.getInstance().getAllLixianBTTasks(task_id);
            if(success != 0){
                mHandler.sendEmptyMessage(MSG_FAIL_GET_BTSUB_TASK);
            }
        } else {
            mHandler.sendEmptyMessage(MSG_FAIL_GET_BTSUB_TASK);
        }
    }
    
    /**
     * Runs synchronously. Member space is fetched only when the member-info call returns 0. A
     * MemberInfo is built from the manager's memberInfo field only when both calls return 0; any
     * nonzero result gives null.
     */
    public MemberInfo getMemberInfo(){
        MemberInfo memberInfo = null;
        if(0 == LiXianManager.getInstance().getMemberInfo()){
            if(0 == LiXianManager.getInstance().getMemberSpace()){
                memberInfo = new MemberInfo(LiXianManager.getInstance().memberInfo);
            }
        }
        return memberInfo;
    }
    
    public interface LixianProxyInterface{
        void onGetLixianTask(boolean isSuccess, int totalNum, int curNum, ArrayList<CloudTaskInfo> tasks);
        void onDelayLixianTask(boolean isSuccess, int day, long delay_task_id);
        void onDelLixianTask(boolean isSuccess, long delete_taskid);
        void onGetBTSubTask(boolean isSuccess, ArrayList<CloudTaskInfo> subTasks);
    }

    /**
     * Task and BT entries both go into the same list, ahead of the completion callback.
     */
    @Override
    public void onTaskAdd(CloudTaskInfo task) {
        mTempTaskInfos.add(task);
    }
    
    @Override
    public void onGetAllTask(int error_code, boolean isFinished, int totalNum,
            int curNum, int errcode) {
        doGetAllTask(error_code, isFinished, totalNum, curNum, errcode);
    }

    @Override
    public void onDelayCallback(int error_code, int days, long task_id) {
        doDelayCallback(error_code, days, task_id);
    }

    @Override
    public void onDelCallback(int error_code, long task_id) {
        doDelCallback(error_code, task_id);
    }

    @Override
    public void onBTTaskAdd(CloudTaskInfo task) {
        mTempTaskInfos.add(task);
    }

    @Override
    public void onGetAllBTTask(boolean result) {
        doGetAllBTTask(result);
    }
    
    /**
     * Passes the accumulated list whether or not error_code is 0, then clears the pending flag so
     * a new list request may start.
     */
    private void doGetAllTask(int error_code, boolean isFinished, int totalNum,
            int curNum, int errcode){
        
        if (mObserver != null) {
            if (error_code == 0) {
                mObserver.onGetLixianTask(true, totalNum, curNum,
                        mTempTaskInfos);
            } else {
                mObserver.onGetLixianTask(false, totalNum, curNum, mTempTaskInfos);
            }
        }
        mHasReceResponse = true;
    }
    
    /**
     * On failure the day count is reported as 0 whatever days holds.
     */
    private void doDelayCallback(int error_code, int days, long task_id){
        
        if (mObserver != null){
            if (error_code == 0) {
                mObserver.onDelayLixianTask(true, days, task_id);
            } else {
                mObserver.onDelayLixianTask(false, 0, task_id);
            }
        }
     }
    
    private void doDelCallback(int error_code, long task_id){
        if (mObserver != null) {
            if (error_code == 0) {
                mObserver.onDelLixianTask(true, task_id);
            } else {
                mObserver.onDelLixianTask(false, task_id);
            }
        }
    }
    
    /**
     * Forwards result unchanged with the accumulated sub-tasks, then clears the pending flag.
     */
    private void doGetAllBTTask(boolean result){
        if (mObserver != null) {
            mObserver.onGetBTSubTask(result, mTempTaskInfos);
        }
        mHasReceResponse = true;
    }
    
    /**
     * Only a successful login shows a toast; a failed one produces nothing here.
     */
    @Override
    public void onLixianLoginCallback(boolean result) {
        if (result)
            CustomToast.showSmileIconToast(XLTVApplication.getApplication(), "离线登录成功" ,R.drawable.animation_icon);
    }
    
}
