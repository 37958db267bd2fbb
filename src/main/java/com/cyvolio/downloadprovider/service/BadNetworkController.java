/*
 * Classifies download conditions as bad, normal or good from the speeds of running tasks, and
 * reports bad only after slow readings have lasted a while. checkNetwork asks testSpeedDownloading
 * for an instant verdict, then debounces bad verdicts with the timestamp kept in
 * mBadNetworkStartTime. enter and exit clear that timestamp around a monitoring session. Bad can
 * only ever be reported on Wi-Fi, and only when the business limit is above 51200 bytes.
 */
package com.cyvolio.downloadprovider.service;

import android.net.ConnectivityManager;
import android.os.SystemClock;

import com.cyvolio.common.log.XLLog;

import java.util.List;

public class BadNetworkController {
    /**
     * 控制资源较差网络状况相关逻辑
     */
    
    private final static String TAG = "BadNetworkController";
    
    /**
     * 网络状态
     */
    public final static int STATUS_BAD = -1;
    public final static int STATUS_NORMAL = 0;
    public final static int STATUS_GOOD = 1;
    
    /**
     * 默认资源较差网络速度
     */
    private final static int DEFAULT_BAD_NETWORK_SPEED = 10 * 1024;
    /**
     * 默认资源较差网络速度下限值
     */
    private final static int DEFAULT_BAD_NETWORK_MIN_SPEED = 50 * 1024;
    /**
     *  业务层设置的限速值，单位为byte
     */
    private long mBadNetworkLimitSpeed = 52224;
    
    /**
     * 网络状况较差超时时间
     */
    private final static int DEFAULT_BAD_NETWORK_TIME_OUT = 60 * 1000;
    
    /**
     * 默认资源较好网络速度
     */
    private final static int DEFAULT_GOOD_NETWORK_SPEED = 50 * 1024;
    
    /**
     * 资源较差网络状态开始时间
     */
    private long mBadNetworkStartTime;
    
    //对外接口
    /**
     * 业务层设置开始限速值, 单位为kbyte
     * @param nSpeed
     */
    public void setBadNetworkLimitSpeed(int nSpeed) {
        // The cast comes before the multiply, so large kbyte values do not overflow int; e.g. 51
        // gives 52224 bytes, the field's starting value.
        mBadNetworkLimitSpeed = (long)nSpeed * 1024;
    }
    
    /**
     * 自动管理模式下启动检查网络状态
     */
    public void enter() {
        XLLog.log(TAG, "enter");
        mBadNetworkStartTime = 0;
    }
    
    /**
     * 检查网络状态
     * @param listTasks，任务信息列表
     * @param nNetType，当前网络类型
     * @return 错误返回值，等于：
     *         STATUS_BAD     -- 资源较差网络
     *         STATUS_NORMAL  -- 资源一般网络
     *         STATUS_GOOD    -- 资源较好网络
     */
    public int checkNetwork(List<TaskInfo> listTasks, int nNetType) {
        XLLog.log(TAG, "isBadNetwork start:" + nNetType);
        int nStatus = STATUS_NORMAL;
        int nNetStatus = testSpeedDownloading(listTasks, nNetType);
        if (nNetStatus == STATUS_BAD) {
            long curTime = SystemClock.uptimeMillis();
            // Zero means no bad stretch is being timed, so the first bad reading only starts the
            // clock and still returns normal.
            if (mBadNetworkStartTime == 0) {
                mBadNetworkStartTime = curTime;
            } else if ((curTime - mBadNetworkStartTime) >= DEFAULT_BAD_NETWORK_TIME_OUT) {
                // Bad is reported once readings have been bad for 60000 ms, and a normal reading
                // in between does not reset the clock; only a good reading, enter or exit does.
                // Because the start is then pushed 10 s ahead, the next report needs 70 s more,
                // e.g. a start at 5 s reports at 65 s and next at 135 s.
                nStatus = STATUS_BAD;
                //判定资源较差网络状态后，休眠时间加10s 
                mBadNetworkStartTime = curTime + 1000 * 10;
            }
        } else if (nNetStatus == STATUS_GOOD) {
            mBadNetworkStartTime = 0;
            nStatus = STATUS_GOOD;
        }
        XLLog.log(TAG, "isBadNetwork end:" + nStatus);
        return nStatus;
    }
    
    /**
     * 自动管理模式退出网络状态检查
     */
    public void exit() {
        XLLog.log(TAG, "exit");
        mBadNetworkStartTime = 0;
    }
    
    /**
     * True when the limit is at or below 51200 bytes, so setBadNetworkLimitSpeed(50) turns bad
     * detection off and 51 leaves it on.
     */
    private boolean checkLimitSpeedTooSmall() {
        boolean bResult = false;
        if (mBadNetworkLimitSpeed <= DEFAULT_BAD_NETWORK_MIN_SPEED) {
            bResult = true;
        }
        return bResult;
    }
    
    /**
     * Starts from BAD and lets the first running task at 10240 or above lift the verdict to
     * NORMAL, or to GOOD at 51200 and above. It falls back to NORMAL when nothing is running, or
     * when the slowness comes only from querying tasks or rare linked resources.
     */
    private int testSpeedDownloading(List<TaskInfo> listTasks, int nNetType) {
        int nStatus = STATUS_NORMAL;
        boolean bSpeedDownloading = false;
        //只在wifi下且限速值足够大时检测
        if ((nNetType != ConnectivityManager.TYPE_WIFI) || (checkLimitSpeedTooSmall())) {
            nStatus = STATUS_NORMAL;
        } else {
            nStatus = STATUS_BAD;
            bSpeedDownloading = false;
            //任务存在低速下载状态，则认为是资源较差网络
            boolean bAllLinkedResRare = true;
            boolean bAllQueryRes = true;
            if (null != listTasks) {
                for (TaskInfo taskInfo : listTasks) {
                    //运行中的任务
                    if (taskInfo.mTaskState == TaskInfo.STATE_RUNNING) {
                        bSpeedDownloading = true;
                        //加上分析是不是DHT链接较少
                        if (!taskInfo.isQueryResources()) {
                            bAllQueryRes = false;
                            if (!taskInfo.isLinkedResRareByInternal()) {
                                bAllLinkedResRare = false;
                            }
                        }
                        XLLog.log(TAG, "isLowSpeedDownloading:" + taskInfo.mDownloadSpeed);
                        // One fast task is enough, since the loop stops at the first one; e.g.
                        // running speeds 3000 then 60000 give GOOD.
                        if (taskInfo.mDownloadSpeed >= DEFAULT_BAD_NETWORK_SPEED) {
                            nStatus = STATUS_NORMAL;
                            if (taskInfo.mDownloadSpeed >= DEFAULT_GOOD_NETWORK_SPEED) {
                                nStatus = STATUS_GOOD;
                            }
                            break;
                        }
                    }
                }
            }
            // A null or empty list, or one with no running task, leaves nothing to measure, so the
            // result is normal rather than bad.
            if (!bSpeedDownloading) {
                nStatus = STATUS_NORMAL;
            }
            //都是查询资源或者DHT链接较少情况下
            if ((bAllQueryRes || bAllLinkedResRare) && nStatus == STATUS_BAD) {
                // E.g. two slow running tasks, one querying and one not querying whose
                // isLinkedResRareByInternal() is false, clear both flags and stay BAD.
                nStatus = STATUS_NORMAL;
            }
        }
        return nStatus;
    }
    
    
}
