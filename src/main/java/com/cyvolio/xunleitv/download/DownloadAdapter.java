/*
 * Backs the download grid with a list of ItemInfo entries, each pairing a TaskInfo with a
 * selection flag. The activity either replaces the whole list through setData or changes single
 * entries by task ID. Every change calls notifyDataSetChanged so the grid redraws. getView fills
 * recycled item views through a holder stored in each view's tag.
 */
package com.cyvolio.xunleitv.download;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvolio.common.commonutil.ConvertUtil;
import com.cyvolio.downloadprovider.service.TaskInfo;
import com.cyvolio.xunleitv.R;
import com.cyvolio.xunleitv.util.Util;

import java.util.ArrayList;

public class DownloadAdapter extends BaseAdapter{
    private static final String TAG = "DownloadAdapter";

    /**
     * Selection is stored per item so the activity can carry it over when it rebuilds the task
     * list.
     */
    public static class ItemInfo {
        public boolean select;
        public TaskInfo taskInfo;
    }
    
    private Context mContext;
    private ArrayList<ItemInfo> mItemInfoList = new ArrayList();

    public DownloadAdapter(Context context) {
        mContext = context;
    }

    /**
     * Stores the caller's list itself, not a copy, and getData returns that same list. Changes
     * made through either reference are therefore shared with the adapter.
     */
    public void setData(ArrayList<ItemInfo> data) {
        mItemInfoList = data;
        notifyDataSetChanged();
    }

    public ArrayList<ItemInfo> getData() {
        return mItemInfoList;
    }
    
    public void addItem(ItemInfo item) {
        mItemInfoList.add(item);
        notifyDataSetChanged();
    }

    public void removeItem(ItemInfo item) {
        mItemInfoList.remove(item);
        notifyDataSetChanged();
    }

    public void refresh() {
        notifyDataSetChanged();
    }
    
    @Override
    public int getCount() {
        return mItemInfoList.size();
    }

    @Override
    public ItemInfo getItem(int position) {
        return mItemInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item IDs are just positions, so they change when items are removed or reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        ItemViewHolder viewHolder = null;
        // A view is inflated only when no recycled view is passed in; on reuse, the holder saves
        // the repeated findViewById calls.
        if (convertView == null) {
            LayoutInflater flater = LayoutInflater.from(mContext);
            convertView = flater.inflate(R.layout.download_gridview_item, null);
            viewHolder = new ItemViewHolder();
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
            viewHolder.name = (TextView) convertView.findViewById(R.id.name);
            viewHolder.size = (TextView) convertView.findViewById(R.id.size);
            viewHolder.progress = (ProgressBar) convertView.findViewById(R.id.progress);
            viewHolder.state = (TextView) convertView.findViewById(R.id.state);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ItemViewHolder) convertView.getTag();
        }

        TaskInfo taskInfo = mItemInfoList.get(position).taskInfo;

        String name = taskInfo.mFileName;
        int iconId = Util.getFileTypeIcon(name);
        // A file size of zero or less is shown as unknown.
        String size = "未知大小";
        if (taskInfo.mFileSize > 0) {
            size = ConvertUtil.byteConvert(taskInfo.mFileSize);
        }
        String stateInfo = DownloadUtil.detailStateToString(taskInfo);
        viewHolder.icon.setImageResource(iconId);
        viewHolder.name.setText(name);
        viewHolder.size.setText(size);
        
        // progress bar is shown only while the task is running
        if (taskInfo.mTaskState == TaskInfo.STATE_RUNNING) {
            viewHolder.progress.setVisibility(View.VISIBLE);
            viewHolder.progress.setProgress(taskInfo.mTaskProgress);
        }
        else {
            viewHolder.progress.setVisibility(View.GONE);
        }
        
        viewHolder.state.setText(stateInfo);
        return convertView;
    }

    
    /**
     * Returns the first item with the given task ID, or null if there is none.
     */
    public ItemInfo getItemByTaskId(int taskId) {
        ItemInfo ii = null;
        for (ItemInfo itemInfo : mItemInfoList) {
            if (itemInfo.taskInfo.mTaskId == taskId) {
                ii = itemInfo;
                break;
            }
        }
        return ii;
    }
    
    public void removeItemByTaskId(int taskId) {
        for (ItemInfo itemInfo : mItemInfoList) {
            if (itemInfo.taskInfo.mTaskId == taskId) {
                // The break is required: continuing a for-each loop after removing from its list
                // would throw ConcurrentModificationException.
                removeItem(itemInfo);
                break;
            }
        }
    }
    
    /**
     * Swaps in the new TaskInfo but keeps the item's select flag. An ID that is not in the list
     * changes nothing and triggers no refresh.
     */
    public void updateItemTaskInfo(TaskInfo taskInfo) {
        int taskId = taskInfo.mTaskId;
        for (ItemInfo itemInfo : mItemInfoList) {
            if (itemInfo.taskInfo.mTaskId == taskId) {
                itemInfo.taskInfo = taskInfo;
                refresh();
                break;
            }
        }
    }
    
    private static class ItemViewHolder {
        public ImageView icon;
        public TextView name;
        public TextView size;
        public ProgressBar progress;
        public TextView state;
    }
}
