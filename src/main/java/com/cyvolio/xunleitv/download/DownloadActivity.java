/*
 * Shows the download service's task list in a focus-animated grid and keeps it current. onCreate
 * builds the views and the adapter, then fills the adapter from the service's full task list. Next
 * it registers one handler for state-change and progress messages, plus a list-size listener, and
 * writes the task count and external storage usage into the status bar. State messages update or
 * remove single items, progress messages refresh items, and size changes rebuild the whole list
 * while keeping each task's selection flag. The options menu opens a task-creation dialog that is
 * given the same handler.
 */
package com.cyvolio.xunleitv.download;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.cyvolio.cloud.widget.FocusedGridView;
import com.cyvolio.common.androidutil.HandlerUtil;
import com.cyvolio.common.commonutil.ConvertUtil;
import com.cyvolio.common.config.DevConfig;
import com.cyvolio.common.log.XLLog;
import com.cyvolio.downloadprovider.service.DownloadEngine;
import com.cyvolio.downloadprovider.service.DownloadService;
import com.cyvolio.downloadprovider.service.TaskInfo;
import com.cyvolio.downloadprovider.service.test.TestDriverDownloadService;
import com.cyvolio.xunleitv.R;
import com.cyvolio.xunleitv.download.test.CreateDownloadTaskDlg;
import com.cyvolio.xunleitv.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DownloadActivity extends Activity {

    private final static String TAG = "DownloadActivity";
    private FocusedGridView mGridView;
    private DownloadAdapter mAdapter;
    private TextView mTvTaskCnt;
    private TextView mTvDiskSpace; 
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must run first because it creates mAdapter, which loadData fills and
        // setStatusBar counts. Listeners are registered only after the initial load, so later
        // updates apply to items that already exist.
        initView();
        loadData();
        setDownloadMsgListener();
        setStatusBar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_download, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem down_load_menu = menu.findItem(R.id.menu_download);
        // This listener is set again each time the menu is prepared. The dialog receives
        // mDownloadHandler, the same handler that setDownloadMsgListener registers with
        // DownloadService.
        down_load_menu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                CreateDownloadTaskDlg.showDownloadTaskDlg(DownloadActivity.this, mDownloadHandler);
                return true;
            }
           
        });
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The service outlives the screen: what setDownloadMsgListener registered is released.
        DownloadService.getInstance().removeTaskStateChangedListener(mDownloadHandler);
        DownloadService.getInstance().stopTaskProgressByHandler(mDownloadHandler);
        DownloadService.getInstance().setOnTaskListSizeChangedListener(null);
    }

    private void initView() {
        setContentView(R.layout.download_activity);
        mAdapter = new DownloadAdapter(this);
        mGridView = (FocusedGridView) findViewById(R.id.gridview);
        mTvTaskCnt = (TextView) findViewById(R.id.tv_task_cnt);
        mTvDiskSpace = (TextView) findViewById(R.id.tv_disk_space);
        
        mGridView.setAdapter(mAdapter); 

        // Returning true marks a long press as handled.
        mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return true;
            }

        });
        
        // These are focus animation settings for FocusedGridView. The same drawable serves as both
        // the focus background and the focus shadow.
        mGridView.setFrameRate(6);
        mGridView.setItemScaleValue(1.2f, 1.2f);
        mGridView.setFocusResId(R.drawable.homepage_item_focused_background);
        mGridView.setFocusShadowResId(R.drawable.homepage_item_focused_background);
        mGridView.setFocusViewId(R.id.grid_item);
        mGridView.setSelected(true);
        
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
            
        });
        
        mGridView.setOnItemSelectedListener(new FocusedGridView.FocusItemSelectedListener(){

            @Override
            public void onItemSelected(View v, int position, boolean isFocused, AdapterView parent) {
              // The focused item switches its name and size text to the focus colour and sets a
              // marquee with a repeat limit of 10000. Losing focus restores the normal colour,
              // middle ellipsis and a repeat limit of 0, so the two branches undo each other.
              if (isFocused) {
                  TextView title_tv = (TextView)v.findViewById(R.id.name);
                  TextView size_tv = (TextView)v.findViewById(R.id.size);
                  title_tv.setTextColor(getResources().getColor(R.color.item_text_focus));
                  size_tv.setTextColor(getResources().getColor(R.color.item_text_focus));
                  title_tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                  title_tv.setMarqueeRepeatLimit(10000);
              }
              else { 
                  TextView title_tv = (TextView)v.findViewById(R.id.name);
                  TextView size_tv = (TextView)v.findViewById(R.id.size);
                  title_tv.setTextColor(getResources().getColor(R.color.item_text));
                  size_tv.setTextColor(getResources().getColor(R.color.item_text));
                  title_tv.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                  title_tv.setMarqueeRepeatLimit(0);
              }
            }
            
        });
    }

    /**
     * load all tasks from the download service
     */
    private void loadData() {
        // Every task starts unselected. A null list from the service leaves the adapter empty
        // instead of failing.
        ArrayList<DownloadAdapter.ItemInfo> itemInfoList = new ArrayList<DownloadAdapter.ItemInfo>();
        List<TaskInfo> taskList = DownloadService.getInstance().getAllTaskList();
        if (taskList != null) {
            for (TaskInfo taskInfo : taskList) {
                DownloadAdapter.ItemInfo itemInfo = new DownloadAdapter.ItemInfo();
                itemInfo.taskInfo = taskInfo;
                itemInfo.select = false;
                itemInfoList.add(itemInfo);
            }
        }
        mAdapter.setData(itemInfoList);
    }

    /**
     * Dispatches on msg.what, and the payload type depends on the case: a single TaskInfo for a
     * state change, or a list of TaskInfo for progress. Any other message code is ignored.
     */
    private HandlerUtil.MessageListener mDownloadMsgListener = new HandlerUtil.MessageListener() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // task state changed
            case TaskInfo.TASK_STATE_CHANGED_NOTIFY:
                TaskInfo taskInfo = (TaskInfo) msg.obj;
                onTaskStateChanged(taskInfo);
                break;
            // download progress
            case TaskInfo.UPDATE_ALL_RUNNING_TASK:
                List<TaskInfo> taskInfoList = (List<TaskInfo>) msg.obj;
                onTaskProgressChanged(taskInfoList);
                break;
            default:
                break;
            }
        }

    };
    
    /**
     * Field initializers run in source order, so this line must stay below mDownloadMsgListener.
     * If it were placed above, the handler would be built with a null listener.
     */
    private HandlerUtil.StaticHandler mDownloadHandler = new HandlerUtil.StaticHandler(mDownloadMsgListener);

    /**
     * 添加Handler监听下载任务信息变化
     */
    private void setDownloadMsgListener() {
        // 添加Handler监听下载任务信息改变
        DownloadService.getInstance().addTaskStateChangedListener(mDownloadHandler);
        DownloadService.getInstance().startTaskProgressByHandler(mDownloadHandler);
        // onDestroy undoes each of these three registrations, so any new registration here needs a
        // matching removal there.
        DownloadService.getInstance().setOnTaskListSizeChangedListener(mOnTaskListSizeChangedListener);
    }

    
    /**
     * Treats taskInfoList as the full current list and rebuilds the adapter from it, copying the
     * select flag of any task ID that was already shown. Example: shown tasks are 3 (selected) and
     * 5, and the new list is 5, 3, 7. The result is 5 unselected, 3 selected and 7 unselected. A
     * null list empties the grid.
     */
    private DownloadEngine.OnTaskListSizeChangedListener mOnTaskListSizeChangedListener = 
            new DownloadEngine.OnTaskListSizeChangedListener() {
        @Override
        public void onChanged(List<TaskInfo> taskInfoList, boolean isAdd) {
            XLLog.log(TAG, "OnTaskListSizeChangedListener, list size = "
                    + (taskInfoList == null ? 0 : taskInfoList.size()) + ", add = " + isAdd);
            
            HashMap<Integer, DownloadAdapter.ItemInfo> oldTaskInfoMap = new HashMap<Integer, DownloadAdapter.ItemInfo>();
            ArrayList<DownloadAdapter.ItemInfo> oldItemInfoList = mAdapter.getData();
            for (DownloadAdapter.ItemInfo ii : oldItemInfoList) {
                // The map is keyed by task ID. If two old items share an ID, the later item's flag
                // wins.
                oldTaskInfoMap.put(ii.taskInfo.mTaskId, ii);
            }
            
            ArrayList<DownloadAdapter.ItemInfo> newItemInfoList = new ArrayList<DownloadAdapter.ItemInfo>();
            if (taskInfoList != null) {
                for (TaskInfo ti : taskInfoList) {
                    DownloadAdapter.ItemInfo ii = new DownloadAdapter.ItemInfo();
                    ii.taskInfo = ti;
                    DownloadAdapter.ItemInfo oldii = oldTaskInfoMap.get(ti.mTaskId);
                    if (oldii != null) {
                        ii.select = oldii.select;
                    }
                    else {
                        ii.select = false;
                    }
                    newItemInfoList.add(ii);
                }
            }
            mAdapter.setData(newItemInfoList);
            
            // The task count shown comes from the adapter, so this call must come after setData.
            setStatusBar();
        }
    };
    
    /**
     * 任务状态变化回调处理
     */
    private void onTaskStateChanged(TaskInfo taskInfo) {
        // Waiting and running states cause no change here; running items are refreshed through
        // progress messages instead. A task ID that is not in the adapter is ignored by both
        // adapter calls.
        XLLog.log(TAG, String.format("onTaskStateChanged, taskId = %d, state = %d", taskInfo.mTaskId, taskInfo.mTaskState));
        
        // paused, success or failed: refresh the item; deleted: remove it
        if (taskInfo.mTaskState == TaskInfo.STATE_PAUSED ||
                taskInfo.mTaskState == TaskInfo.STATE_SUCCESS ||
                taskInfo.mTaskState == TaskInfo.STATE_FAILED) {
            mAdapter.updateItemTaskInfo(taskInfo);
        }
        else if (taskInfo.mTaskState == TaskInfo.STATE_DELETED) {
            mAdapter.removeItemByTaskId(taskInfo.mTaskId);
        }
    }

    /**
     * 任务进度变化回调处理
     */
    private void onTaskProgressChanged(List<TaskInfo> taskInfoList) {
        // Each matching task replaces its item's TaskInfo and triggers a full adapter refresh, so
        // a list of N tasks causes up to N refreshes.
        XLLog.log(TAG, String.format("onTaskProgressChanged, taskList size = %d", taskInfoList.size()));
        for (TaskInfo ti : taskInfoList) {
            XLLog.log(TAG, String.format("onTaskProgressChanged, taskId = %d", ti.mTaskId));
            mAdapter.updateItemTaskInfo(ti);
        }
    }
    
    private void setStatusBar() {
        String taskCntMsg = String.format("当前共有资源：%d", mAdapter.getCount());
        mTvTaskCnt.setText(taskCntMsg);
        
        long totalMem = DevConfig.getTotalExternalMemorySize();
        long freeMem = DevConfig.getFreeExternalMemorySize();
        // Used space is total external storage minus free. Example: a total of 8 GB with 2 GB free
        // gives 6 GB used, which is 75%. DownloadUtil maps that to icon index (75 + 4) / 5 = 15.
        long usedMem = totalMem - freeMem;
        String memory = String.format("内存：%s/%s", ConvertUtil.byteConvert(usedMem), ConvertUtil.byteConvert(totalMem));
        int iconResId = DownloadUtil.getDiskSpaceResId(usedMem, totalMem);
        Drawable drawable = Util.getDrawable(iconResId);
        mTvDiskSpace.setText(memory);
        // The icon goes to the right of the text. Passing null for the other three positions
        // clears them.
        mTvDiskSpace.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
    }
    
    // just for test
    private TestDriverDownloadService mDownloadServiceTestDriver = null;
    /**
     * Creates the test driver and posts its createDownloadTask call 5000 ms later on a Handler
     * bound to the calling thread's looper. This method must therefore run on a thread that has a
     * looper, such as the main thread.
     */
    private void testCreateDownloadTask() {
        mDownloadServiceTestDriver = new TestDriverDownloadService(this);
        
        Runnable r = new Runnable(){
            @Override
            public void run() {
                mDownloadServiceTestDriver.createDownloadTask();
            }
        };
        
        Handler handler = new Handler();
        handler.postDelayed(r, 5 * 1000);
    }
}
