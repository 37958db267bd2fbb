/*
 * Maps download data to display resources and text. It picks a disk-usage icon from 21 drawables
 * by the percentage used, and builds readable strings for task states and task details.
 */
package com.cyvolio.xunleitv.download;

import com.cyvolio.common.commonutil.ConvertUtil;
import com.cyvolio.downloadprovider.service.TaskInfo;
import com.cyvolio.xunleitv.R;

public class DownloadUtil {

    /**
     * Index i covers usage up to i × 5 percent, so exactly 21 entries are needed to cover 0 to
     * 100.
     */
    static private int[] sDiskSpaceResId = {
        R.drawable.disk_space_00,
        R.drawable.disk_space_01,
        R.drawable.disk_space_02,
        R.drawable.disk_space_03,
        R.drawable.disk_space_04,
        R.drawable.disk_space_05,
        R.drawable.disk_space_06,
        R.drawable.disk_space_07,
        R.drawable.disk_space_08,
        R.drawable.disk_space_09,
        R.drawable.disk_space_10,
        R.drawable.disk_space_11,
        R.drawable.disk_space_12,
        R.drawable.disk_space_13,
        R.drawable.disk_space_14,
        R.drawable.disk_space_15,
        R.drawable.disk_space_16,
        R.drawable.disk_space_17,
        R.drawable.disk_space_18,
        R.drawable.disk_space_19,
        R.drawable.disk_space_20,
    };

    public static int getDiskSpaceResId(long usedSpace, long totalSpace) {
        long percent = 0;
        if (totalSpace > 0) {
            // Integer division truncates: 37 used out of 100 gives 37, and 999 out of 1000 gives
            // 99. A total of zero or less leaves the percentage at 0, which selects the first
            // icon.
            percent = usedSpace * 100 / totalSpace;
        }

        if (percent > 100) {
            percent = 100;
        }
        // map 0..100 percent onto the 21 icons, rounding up
        int idx = (((int) percent) + 4)/5;
        // Examples: 0 gives index 0, 1 to 5 give 1, 6 gives 2, 37 gives 8, and 100 gives 20.
        return sDiskSpaceResId[idx];
    }
    
    /**
     * An unknown state code returns an empty string.
     */
    public static String stateToString(int state) {
        String stateStr = "";
        if (state == TaskInfo.STATE_WAITING) {
            stateStr = "STATE_WAITING";
        }
        else if (state == TaskInfo.STATE_RUNNING) {
            stateStr = "STATE_RUNNING";
        }
        else if (state == TaskInfo.STATE_PAUSED) {
            stateStr = "STATE_PAUSED";
        }
        else if (state == TaskInfo.STATE_SUCCESS) {
            stateStr = "STATE_SUCCESS";
        }
        else if (state == TaskInfo.STATE_FAILED) {
            stateStr = "STATE_FAILED";
        }
        else if (state == TaskInfo.STATE_DELETED) {
            stateStr = "STATE_DELETED";
        }
        return stateStr;
    }
    
    
    /**
     * Produces four lines: the state name, the speed per second, the downloaded size and the
     * progress percent. The adapter shows this text on each grid item.
     */
    public static String detailStateToString(TaskInfo taskInfo) {
        String info = "";
        info += ("state = " + stateToString(taskInfo.mTaskState));
        info += ("\nspeed = " + ConvertUtil.byteConvert(taskInfo.mDownloadSpeed) + "/s");
        info += ("\ndownloadsize = " + ConvertUtil.byteConvert(taskInfo.mDownloadedSize));
        info += ("\nprogress = " + taskInfo.mTaskProgress + "%");
        return info; 
    }
}
