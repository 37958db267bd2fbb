/*
 * Shows the user's cloud tasks in a focus-animated grid, with used and total space above it.
 * onCreate builds the views, then asks LixianProxy for up to 100 tasks starting at
 * mLixianTaskIndex. The proxy answers through onGetLixianTask, which appends the tasks, advances
 * the index and refreshes the adapter and count text. Clicking a non-BT task starts video
 * playback, and the 下载 menu item creates a local download from the selected task's URL.
 */
package com.cyvolio.xunleitv.lixian;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.cloud.widget.FocusedGridView;
import com.cyvolio.cloud.widget.FocusedGridView.FocusItemSelectedListener;
import com.cyvolio.downloadprovider.service.CloudTaskInfo;
import com.cyvolio.downloadprovider.service.DownloadService;
import com.cyvolio.downloadprovider.service.MemberInfo;
import com.cyvolio.xunleitv.R;
import com.cyvolio.xunleitv.lixian.protocol.LixianProxy;
import com.cyvolio.xunleitv.lixian.protocol.LixianProxy.LixianProxyInterface;
import com.cyvolio.xunleitv.ui.ThumbnailImageView;
import com.cyvolio.xunleitv.util.ThumbnailManager.OnGetThumbnailListener;
import com.cyvolio.xunleitv.util.Util;
import com.cyvolio.xunleitv.vodplayer.VideoPlayerFace;

import java.util.ArrayList;

public class LixianActivity extends Activity implements LixianProxyInterface {
	/**
	 * Member account info read from the proxy in onCreate; it feeds the space text and may be
	 * null.
	 */
	private MemberInfo info;

	/**
	 * Compared with CloudTaskInfo.mTaskState in getStateStr, where only waiting, running and
	 * success get a label.
	 */
	public static final int TASK_STATE_WAITING = 0;
	public static final int TASK_STATE_RUNNING = 1;
	public static final int TASK_STATE_PAUSED = 2;
	public static final int TASK_STATE_SUCCESS = 3;
	public static final int TASK_STATE_FAILED = 4;
	public static final int TASK_STATE_DELETED = 5;
	public static final int TASK_STATE_OVERDUE = 6;


	/**
	 * task_type value for BT tasks. These are not played, and they show a BT icon when they have
	 * sub-files.
	 */
	public static final int FILE_TYPE_BT = 5;

	/**
	 * Page size passed to each getLiXianTask request.
	 */
	private final static int GET_TASK_MAX_NUM = 100;
	// thumb info
	public static final String URLPRE_STRING = "http://i";
	public static final String URLMID_STRING = ".thumbs.example/poster/";
	public static final String URLEND_STRING = "_640X480.jpg";
	
	/**
	 * Bytes per GB. Integer division truncates, so 1.5 GB shows as 1.
	 */
	private static final long SIZE_GB = 1024L * 1024L * 1024L;
	
	private FocusedGridView mFocusedGridView;
	private LixianAdapter mGridViewAdapter;
	private LixianProxy mLixianProxy;
	private TextView mLixianState;
	private int mLixianTaskTotalNum;
	private TextView mResourceNumText;

	/**
	 * Backs the adapter and grows as each page is appended; nothing here clears it.
	 */
	private ArrayList<CloudTaskInfo> mCloudTaskInfos = new ArrayList<CloudTaskInfo>();

	ArrayList<CloudTaskInfo> mBTTaskInfos = new ArrayList<CloudTaskInfo>();

	
	/**
	 * Offset of the next page to request, advanced by the number of tasks each page returns.
	 */
	private int mLixianTaskIndex = 0;

	/**
	 * Starts the activity from another activity with the right-in, left-out slide transition.
	 */
	public static void startLixianActivity(Activity context) {
		Intent i = new Intent(context, LixianActivity.class);
		context.startActivity(i);

		context.overridePendingTransition(R.anim.translate_between_interface_right_in,
				R.anim.translate_between_interface_left_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The proxy must exist before the space text is set, since it supplies the member info,
		// and it reports task results back to this activity.
		mLixianProxy=new LixianProxy(this);
		info=mLixianProxy.getMemberInfo();
		setContentView(R.layout.activity_lixian);
		
		mResourceNumText = (TextView) findViewById(R.id.lixian_text_resource_num);
		// mLixianTaskTotalNum is still 0 here, so the count shows zero until the first page
		// arrives.
		String resourceString = String.format(getResources().getString(R.string.lixian_resource_num), mLixianTaskTotalNum);
		mResourceNumText.setText(resourceString);
		
		mLixianState = (TextView) findViewById(R.id.lixian_text_size);
		setLixianSpaceText();

		mFocusedGridView = (FocusedGridView) findViewById(R.id.lixian_gridview);
		mFocusedGridView.setFrameRate(6);
		mFocusedGridView.setItemScaleValue(1.2f, 1.2f);
		mFocusedGridView.setFocusResId(R.drawable.homepage_item_focused_background);
		mFocusedGridView.setFocusShadowResId(R.drawable.homepage_item_focused_background);
		mFocusedGridView.setFocusViewId(R.id.lixian_gridview_image);
		
		mFocusedGridView.setSelected(true);

		mFocusedGridView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				CloudTaskInfo taskInfo = mCloudTaskInfos.get(position);
				// mIsVod is recomputed on every click: any type other than BT counts as playable.
				// getView later reads this flag when choosing a thumbnail.
				taskInfo.mIsVod = taskInfo.task_type != FILE_TYPE_BT;
				if (taskInfo.mIsVod) {
					VideoPlayerFace.getInstance().startVodPlayFromLixian(LixianActivity.this, taskInfo);
				}
				else {
					Util.showToast(LixianActivity.this, "暂时没添加此类型的处理", Toast.LENGTH_SHORT);
				}
			}
		});
		mFocusedGridView.setOnItemSelectedListener(new FocusItemSelectedListener() {
			@Override
			public void onItemSelected(View v, int Position, boolean isFocused, AdapterView parent) {
				if(isFocused){
					TextView txt = (TextView) v.findViewById(R.id.lixian_gridview_name_text);
					txt.setTextColor(getResources().getColor(R.color.item_text_focus));
				} else {
					TextView txt = (TextView) v.findViewById(R.id.lixian_gridview_name_text);
					txt.setTextColor(getResources().getColor(R.color.item_text));
				}
			}
		});

		// DOWN on the last row asks for the next page, from the offset reached so far, until the total.
		mFocusedGridView.setOnRefreshDownListener(new FocusedGridView.OnRefreshDownListener() {
			@Override
			public void onRefresh() {
				if (mLixianTaskIndex < mLixianTaskTotalNum) {
					getData();
				}
			}
		});

		mGridViewAdapter = new LixianAdapter();
		mFocusedGridView.setAdapter(mGridViewAdapter);

		// Requested last, after the adapter is set, because onGetLixianTask calls
		// mGridViewAdapter.notifyDataSetChanged.
		getData();
	}

	private void getData() {
		// Results arrive asynchronously in onGetLixianTask.
		mLixianProxy.getLiXianTask(mLixianTaskIndex ,GET_TASK_MAX_NUM);
	}
	
	private void setLixianSpaceText(){
		long usedSpace = 0;
		long totalSpace = 0;
		// With no info or a zero max_space, both values stay 0 and the text reads 0GB/0GB. For
		// example, a 10 GB maximum with 4 GB available gives used 6, shown as 6GB/10GB.
		if (info != null && info.max_space != 0) {
			usedSpace = info.max_space - info.available_space;
			totalSpace = info.max_space;
			usedSpace /= SIZE_GB;
			totalSpace /= SIZE_GB;
		}
		String stateString = getResources().getString(R.string.lixian_space_state) + usedSpace + "GB/" + totalSpace + "GB";
		mLixianState.setText(stateString);
	}

	/**
	 * Returns null for paused, failed, deleted, overdue or unknown states, which leaves the state
	 * text empty.
	 */
	private String getStateStr(CloudTaskInfo info) {
		String taskState = null;
		switch (info.mTaskState) {
			case TASK_STATE_WAITING :
				taskState = getString(R.string.lixian_taskstate_waiting);
				break;
			case TASK_STATE_SUCCESS :
				taskState = getString(R.string.lixian_taskstate_success);
				break;
			case TASK_STATE_RUNNING :
				taskState = getString(R.string.lixian_taskstate_running);
				break;
		}
		return taskState;
	}

	private String getThumbnalURL(String gcid) {
		// The server digit comes from the first character of gcid, so gcid must be non-empty. '7'
		// gives 7 % 5 = 2, and 'c' gives 'c' - 'a' = 2. Any other character gives 0.
		int c = gcid.charAt(0);
		int index = 0;
		if (c >= '0' && c <= '9')
			index = c - '0';
		else if (c >= 'A' && c <= 'F')
			index = c - 'A';
		else if (c >= 'a' && c <= 'f')
			index = c - 'a';
		index %= 5;
		return URLPRE_STRING + String.valueOf(index) + URLMID_STRING + gcid + URLEND_STRING;
	}

	/**
	 * Presents mCloudTaskInfos in order, so a grid position indexes that list directly.
	 */
	class LixianAdapter extends BaseAdapter implements OnGetThumbnailListener {

		@Override
		public int getCount() {
			return mCloudTaskInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return mCloudTaskInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Recycled cells are reused. Every branch below resets the image and both texts, so
			// stale content is always overwritten.
			if (convertView == null) {
				convertView = LayoutInflater.from(LixianActivity.this).inflate(R.layout.lixian_gridview_item, null);
			}
			CloudTaskInfo info = (CloudTaskInfo) getItem(position);
			ThumbnailImageView v;
			v = (ThumbnailImageView) convertView.findViewById(R.id.lixian_gridview_image);
			// BT tasks with sub-files get the BT icon. Other tasks load a thumbnail only when
			// marked VOD with a gcid not starting with a run of zeros; otherwise they get the
			// unknown-type icon.
			if(info.task_type == FILE_TYPE_BT && info.sub_file_num != 0) {
				v.setImageResource(R.drawable.icon_vod_play_bt);
			}else {
				if (info.mIsVod && info.gcid != null && info.gcid.length() > 0 &&
						!info.gcid.startsWith("00000000000000000000000")) {
					String url = getThumbnalURL(info.gcid);
					// file_type_video is passed along with the thumbnail URL.
					v.getThumbnail(url, R.drawable.file_type_video, false);
				} else {
					v.setImageResource(R.drawable.file_type_unknown);
				}
				
			}
			TextView stateTextView = (TextView) convertView.findViewById(R.id.lixian_gridview_state_text);
			stateTextView.setText(getStateStr(info));
			TextView nameTextView = (TextView) convertView.findViewById(R.id.lixian_gridview_name_text);
			nameTextView.setText(info.mFileName);
			return convertView;
		}

		/**
		 * Left empty, so thumbnail results are not handled by the adapter.
		 */
		@Override
		public void onGetThumbnail(int transID, boolean isSuccess, String url, Bitmap bmp) {

		}

	}

	@Override
	public void onGetLixianTask(boolean isSuccess, int totalNum, int curNum, ArrayList<CloudTaskInfo> infos) {
		// A failed load changes nothing and shows no message.
		if(isSuccess) {
			mLixianTaskTotalNum = totalNum;
			mCloudTaskInfos.addAll(infos);
			// For example, if the first page returns 100 of 250 tasks, the index moves from 0 to
			// 100.
			mLixianTaskIndex += curNum;
			mGridViewAdapter.notifyDataSetChanged();
			
			// The count shown is the number of tasks loaded so far, not totalNum.
			String resourceString = String.format(getResources().getString(R.string.lixian_resource_num), mCloudTaskInfos.size());
			mResourceNumText.setText(resourceString);
		} 
	}

	@Override
	public void onGetBTSubTask(boolean isSuccess, ArrayList<CloudTaskInfo> infos) {
		//暂时没用到bt删 这里设定为空
		//需要bt删请自行实现这个回调
	}

	@Override
	public void onDelLixianTask(boolean isSuccess, long mLxTaskId) {
		//暂时没用到删除任务 这里设定为空
		//需要删除请自行实现这个回调
	}

	@Override
	public void onDelayLixianTask(boolean isSuccess, int retainDays, long task_id) {
		//暂时没用到任务延时 这里设定为空
		//需要任务延时请自行实现这个回调
	}
	
	/**
	 * Passes the URL to DownloadService with every optional argument null, zero or false. It then
	 * shows a success or failure toast based on the returned flag.
	 */
	private void createNativeTaskByUrl(String taskUrl) {

		String fileName = null;
		long fileSize = 0L;
		String refUrl = null;
		String cookie = null;
		boolean manualStart = false;
		int reportType = 0;
		String twoDimensionCodeFrom = null;
		int needNoti = 0;
		String posterUrl = null;
		Handler listener = null;

		boolean flag = DownloadService.getInstance().createDownloadTaskByUrl(taskUrl, fileName, fileSize, refUrl, cookie,
				manualStart, reportType, twoDimensionCodeFrom, needNoti, posterUrl, listener);
		if (flag) {
			Util.showToast(this, "创建任务成功", false);
		} else {
			Util.showToast(this, "创建任务失败", false);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// onOptionsItemSelected matches this item by its title, so the two strings must stay
		// identical.
		menu.add("下载");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getTitle().equals("下载")) {
			int index = mFocusedGridView.getSelectedItemPosition();
			// no selection (e.g. empty list) yields an invalid position
			CloudTaskInfo info = (index >= 0 && index < mCloudTaskInfos.size()) ? mCloudTaskInfos.get(index) : null;
			// Tasks without an mUrl get a notice instead of a download.
			if(info!=null&&info.mUrl!=null)
				createNativeTaskByUrl(info.mUrl);
			else
				Util.showToast(this, "暂不支持此文件的下载", false);
			
		}

		return super.onOptionsItemSelected(item);
	}

}
