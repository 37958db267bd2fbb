/*
 * Shows the cloud-play task list in a pull-to-refresh grid, fed by the shared VodPlayManager
 * singleton and its VodSpaceData. onCreate empties that shared list and asks the manager for a
 * first page; each reply reaches mCallBackHandler, which re-reads the shared data, closes the pull
 * header and switches the screen between the UiState views through showUI. Pulling down asks for
 * more rows, using the current list size as the offset, and the refreshing flag lets only one such
 * request from onRefresh run at a time. Clicking an item opens RightPopup, whose delete callback
 * sends a delete request; its reply trims the list and the record count. The empty and error
 * states show a toast and finish the activity.
 */
package com.cyvolio.xunleitv.vod.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.cloud.pull.PullToRefreshBase;
import com.cyvolio.cloud.pull.PullToRefreshGridView;
import com.cyvolio.cloud.widget.FocusedGridView;
import com.cyvolio.xunleitv.R;
import com.cyvolio.xunleitv.util.Util;
import com.cyvolio.xunleitv.vod.protocol.MMsgConstant;
import com.cyvolio.xunleitv.vod.protocol.ModuleId;
import com.cyvolio.xunleitv.vod.protocol.VodConstant;
import com.cyvolio.xunleitv.vod.protocol.VodInfo;
import com.cyvolio.xunleitv.vod.protocol.VodPlayData;
import com.cyvolio.xunleitv.vod.protocol.VodPlayManager;

import java.util.ArrayList;
import java.util.List;

public class VodAllListActivity extends Activity implements FocusedGridView.OnRefreshDownListener, RightPopup.OperateListener {
	
	private static final String TAG = "VodAllListActivity";
	
	private TextView mTvTitle;
	private FocusedGridView mGridView ;
	/**
	 * Per-item action popup; it reports its choices back through the OperateListener methods below
	 * and is given mCallBackHandler for replies.
	 */
	RightPopup mRightPopup ;
	private View mfatherView;
	private VodSpaceAdapter mVodSpaceAdapter;
	
	private VodPlayManager mVodPlayManager;
	/**
	 * Shared data object held by VodPlayManager; the handler re-reads it from the manager on every
	 * list reply, and the adapter is built around the object present when the adapter is first
	 * created.
	 */
	private VodPlayData.VodSpaceData mVodSpaceData;
	
	private CharSequence mLastItemTime;
	
	private ProgressDialog mDialog;
	
	enum UiState {
		SHOW_LIST, // 显示空间列表
		SHOW_LOADING, // 显示加载圈圈
		SHOW_ERROR_TIP, // 显示加载失败
		SHOW_EMPTY_TIP // 显示空间空
	}
	
	public static void startActivity(Context context) {
		Intent intent = new Intent(context, VodAllListActivity.class);
		context.startActivity(intent);
	}

	/**
	 * Outer pull-to-refresh wrapper; mGridView is the grid it wraps, and the header is opened and
	 * closed by simulated touch events.
	 */
	private PullToRefreshGridView mPullToRefreshGridView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_vod_list_all);
		
		Log.d(TAG, "onCreate:" + this);
		
		mPullToRefreshGridView = (PullToRefreshGridView) findViewById(R.id.gridview_vodlistall);
		mfatherView = findViewById(R.id.father_layout);
		 
		// 直接获取GridView对象
		mGridView = mPullToRefreshGridView.getRefreshableView();
		 // Reaching the bottom of the grid calls onRefresh below, the same entry point as a pull
		 // on the wrapper.
		 mGridView.setOnRefreshDownListener(this);
		
		initViews();
		
		mProgressDialog = new ProgressDialog(this);
		
		mVodPlayManager = VodPlayManager.getInstance();
		mVodSpaceData = mVodPlayManager.getVodSpaceData();
		
		mPullToRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {			
			@Override
			public void onRefresh() {
				Log.d(TAG, "PullToRefreshGridView onRefresh");
				VodAllListActivity.this.onRefresh();
			}
		});
		
		// The shared list is emptied so the screen never starts from rows cached by an earlier
		// visit.
		if (mVodSpaceData != null && mVodSpaceData.list != null) {
			mVodSpaceData.list.clear();
		}
		
		// With the list just emptied, this leads to the loading view and a request for REQ_NUM
		// rows from offset 0 with REFRESH_ALL; the reply arrives as MVOD_REQ_LIST in
		// mCallBackHandler.
		if (!(mVodSpaceData != null && mVodSpaceData.list != null && mVodSpaceData.list.size() != 0)) {
			showUI(UiState.SHOW_LOADING);
			mVodPlayManager.reqPlayList(REQ_NUM, mReqOffset, "all", "create", VodConstant.REFRESH_ALL, mCallBackHandler);
		} else if (mVodSpaceData.list.size() == 0) {
			showUI(UiState.SHOW_EMPTY_TIP);
		} else {
			Log.d(TAG, "mVodSpaceData 3 size = " + mVodSpaceData.list.size());
			showUI(UiState.SHOW_LIST);
			notifyDataChanged();
		}
	}

	/*
	 * 初始化UI界面
	 */
	private void initViews() {
		TextView tv = (TextView) findViewById(R.id.tv_loading);
		tv.setText("正在获取云播任务");
		textView = (TextView) findViewById(R.id.currentRecord);
		
		mTvTitle = (TextView) findViewById(R.id.tv_title);
		mRightPopup = new RightPopup(this);
		mRightPopup.setCallbackHandler(mCallBackHandler);
		mRightPopup.setOperateListener(this);
		mRightPopup.dismiss();
		
		// This dialog stays up until showUI reaches the list, empty or error state, or until a
		// delete reply arrives.
		mDialog = new ProgressDialog(this);
		Util.showDialog(mDialog, "正在获取云播任务");
		
		// Returning true consumes the long press, so it does not go on to become a click.
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				return true; 
			}
		});
		
		// 帧率
		mGridView.setFrameRate(6);
		// 下划item有放大效果
		mGridView.setItemScaleValue(1.2f, 1.2f);
		mGridView.setFocusResId(R.drawable.homepage_item_focused_background);
		mGridView.setFocusShadowResId(R.drawable.homepage_item_focused_background);
		mGridView.setFocusViewId(R.id.grid_item);
		// Callers can pass the hasCoverFlow extra; only when it is true is the grid's header
		// position set to 0.
		boolean hasCoverFlow  = getIntent().getBooleanExtra("hasCoverFlow", false);
		if (hasCoverFlow)
		mGridView.setHeaderPosition(0);
		
		mGridView.setSelected(true);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// Guards against positions past the loaded rows before asking the adapter for the
				// item.
				if(position<mVodSpaceData.list.size())
				{
					VodInfo vod = mVodSpaceAdapter.getItem(position);
					
					if(vod==null)
					{
						Log.d("onItemClick", "onItemClick none") ;
						return;
					}
					
					mVodSpaceAdapter.setSelectItem(position);
					Log.d(TAG, "vod.is_bt vod:" + vod);
					mRightPopup.setCallbackHandler(mCallBackHandler);
					// The popup keeps this VodInfo; onDelete later reads it back through
					// getVodInfo.
					mRightPopup.setVodInfo(vod,false);
					mRightPopup.show();
				}
				
			}		
		});
		
		mGridView.setOnItemSelectedListener(new FocusedGridView.FocusItemSelectedListener()
		{

			@Override
			public void onItemSelected(View v, int position, boolean isSelected,
					AdapterView parent) {
				Log.d(TAG,"View ="+v+",position:"+position+",isSelected:"+isSelected+",parent:"+parent+",mLastItemTime:"+mLastItemTime);
				if(isSelected)
				{
					TextView tv = (TextView)v.findViewById(R.id.item_text) ;
				}
				else
				{
						TextView tv = (TextView)v.findViewById(R.id.item_text) ;
				}
				
			}
				
				});
	}
	
	// 默认向下翻页，从0开始
	private final int REQ_NUM = 30;
	/**
	 * Next page offset; notifyDataChanged and onRefresh keep it equal to the number of rows
	 * already held.
	 */
	private int mReqOffset = 0;
	
	@Override
	public void onRefresh() {
        // refreshing stays true until the handler gets an MVOD_REQ_LIST reply, so repeated pulls
        // or bottom hits send no extra requests meanwhile.
        if(!refreshing)
            {
        	refreshing = true;
        	Log.d(TAG, "onRefresh aaa ");
    		// A simulated move makes the pull header appear while the request runs;
    		// onRefreshComplete ends it with a simulated up.
    		mPullToRefreshGridView.onTouchEventFosimulate(MotionEvent.ACTION_MOVE);
			mReqOffset = mVodSpaceData.list.size() ;
			int reqNum = REQ_NUM;
			int now_size = 0;
			if (mVodSpaceData != null && mVodSpaceData.list != null) {
				now_size = mVodSpaceData.list.size();
			}
			
			// 至少为REQ_NUM个

			if (now_size >= REQ_NUM) {
				reqNum = now_size;
			}
			mVodPlayManager.reqPlayList(reqNum, mReqOffset, "all", "create", VodConstant.LOADING_MORE, mCallBackHandler);
    	}
    
	}	
	
	/**
	 * Both arguments are ignored; closing the header is the same for every result and refresh
	 * type.
	 */
	private void onRefreshComplete(int result, int client_fresh_type) {
		Log.d(TAG, "onRefreshComplete aaa");
		mPullToRefreshGridView.onTouchEventFosimulate(MotionEvent.ACTION_UP);
		mPullToRefreshGridView.setHeaderScroll(0);
    }
	
	/**
	 * Syncs the offset to the list size; an empty list goes to the empty state, which finishes the
	 * activity. The adapter is created on the first non-empty data and only notified afterwards.
	 */
	private void notifyDataChanged() {
		mReqOffset = mVodSpaceData.list.size();
		if (mReqOffset == 0) {
			showUI(UiState.SHOW_EMPTY_TIP);
		} else {	
			if (mVodSpaceAdapter == null) {
				mVodSpaceAdapter = new VodSpaceAdapter(mVodSpaceData, this);
				Log.d(TAG, "mGridView w:"+mGridView.getWidth()+",h:"+mGridView.getHeight());
				mGridView.setAdapter(mVodSpaceAdapter);
			}else{
				Log.d(TAG, "mGridView2 w:"+mGridView.getWidth()+",h:"+mGridView.getHeight()+" obj = "+mGridView);
				mVodSpaceAdapter.notifyDataSetChanged();  //添加数据
			}
			updateBottomUI();
		}
	}
	
	private TextView textView = null;
	/**
	 * Shows record_num from the data object rather than the number of rows loaded into the grid.
	 */
	private void updateBottomUI() {
		String str = String.format("当前有%d条记录", mVodSpaceData.record_num);
		textView.setText(str);
	}
	
	/**
	 * Only SHOW_LIST makes the grid visible; SHOW_LOADING just hides it, and the empty and error
	 * states toast and close the screen.
	 */
	private void showUI(UiState ui_state) {
		mCurrentUiState = ui_state;
		Log.d(TAG, "mGridView:"+mGridView+",Visibility:"+mGridView.getVisibility()+",ui_state:"+ui_state);
		mGridView.setVisibility((ui_state == UiState.SHOW_LIST ? View.VISIBLE: View.GONE));
		if(ui_state == UiState.SHOW_LIST){
			mfatherView.setVisibility(View.VISIBLE);
			Util.dismissDialog(mDialog);
		}else if(ui_state==UiState.SHOW_EMPTY_TIP)
		{
			Util.dismissDialog(mDialog);
			Util.showToast(this, "云播列表为空", Toast.LENGTH_SHORT);
			finish();
		}else if(ui_state==UiState.SHOW_ERROR_TIP)
		{
			Util.dismissDialog(mDialog);
			Util.showToast(this,  "获取云播列表失败，请点击重试", Toast.LENGTH_SHORT);
			finish();
		}
		
		// Focus goes to the grid only when it is shown, so remote-control keys land on the items.
		if(mGridView.getVisibility() == View.VISIBLE){
			boolean bRes = mGridView.requestFocus();
			Log.d(TAG, "mGridView requestFocus:"+bRes+",ui_state:"+ui_state);
		}

		View view = getCurrentFocus();
		Log.d(TAG, "getCurrentFocus view:"+view+",mGridView Visibility:"+mGridView.getVisibility());
	}
	
	/*
	 * 点击rl_empty_tip页面时重新显示加载状态
	 */
	private View.OnClickListener mOnclickListenner = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Only the view state changes here; no list request is sent from this click.
			switch (view.getId()) {
				case R.id.rl_empty_tip:
					showUI(UiState.SHOW_LOADING);
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Last state given to showUI; onResume applies it again.
	 */
	private UiState mCurrentUiState;
	
	/*
	 * 业务消息处理handler
	 */
	private Handler mCallBackHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, "handleMessage:"+msg);
			// Failure toasts are raised before dispatch; codes 0 and ERR_NO_NETWORK are treated as
			// non-failures.
			handleFailure(msg.what, msg.arg1); // 处理错误提示
			// msg.what picks the reply type; for list replies arg1 is the result code and arg2 the
			// refresh type.
			switch (msg.what) {
				case MMsgConstant.MVOD_REQ_LIST: {
					int ret = msg.arg1;
					int refresh_type = msg.arg2;
					mVodSpaceData = mVodPlayManager.getVodSpaceData();
					if(mVodSpaceData==null)
					{
						Log.d(TAG, "handleMessage mVodSpaceData=null------------");
					}else
					{
						Log.d(TAG, "handleMessage mVodSpaceData="+mVodSpaceData.list.size());
					}
  				    onRefreshComplete(ret, refresh_type);
					// With ERR_NO_NETWORK, existing data is shown as it is, without notifying the adapter
					// of new rows.
					if(ret == VodConstant.ERR_NO_NETWORK){
						if(mVodSpaceData != null){
							showUI(UiState.SHOW_LIST);
						}else{ 
							showUI(UiState.SHOW_ERROR_TIP);
						}
						refreshing = false;
						break;
					}else if(ret == 0){ 
						// A successful reply with no rows leads to the empty state, which finishes
						// the activity.
						if (mVodSpaceData.list.size() == 0) {
							showUI(UiState.SHOW_EMPTY_TIP); // 显示为空的tip
						} else {
							notifyDataChanged();
							showUI(UiState.SHOW_LIST);
						}
					}else{ 
						if (mVodSpaceData != null) {
							notifyDataChanged();
							showUI(UiState.SHOW_LIST);
						}else{	
							showUI(UiState.SHOW_ERROR_TIP);
						}
					}
					// Every reply, the ERR_NO_NETWORK one above too, lets the next page request through.
					refreshing = false;
					break;
				}
				case MMsgConstant.MVOD_DELETE_LIST: {
					Util.dismissDialog(mDialog);
					List<VodInfo> deleted_list = (List<VodInfo>) msg.obj;
					// arg1 of 0 means the delete succeeded; on failure handleFailure has already
					// shown the error code and the list is left alone.
					if (msg.arg1 == 0) { // 说明删除成功了
						// removeAll matches items through VodInfo.equals; record_num drops by the
						// number of items sent, e.g. 12 records minus 1 deleted gives 11.
						mVodSpaceData.list.removeAll(deleted_list);
						mVodSpaceData.record_num -= deleted_list.size();
						
						notifyDataChanged();
						
						int remainNum = mVodSpaceData.list.size();
						// When nothing is left, the saved space object is cleared and a first page
						// is requested again from offset 0.
						if (remainNum==0) {
							// 清除缓存数据
							mVodPlayManager.clearSavedVodSpaceObject();
							// 显示空间加载圈圈
							showUI(UiState.SHOW_LOADING);
							// 发起加载空间任务
							mVodPlayManager.reqPlayList(REQ_NUM, 0, "all", "create", VodConstant.REFRESH_ALL, mCallBackHandler);
						}
						
						Util.showToast(VodAllListActivity.this, "成功删除" + deleted_list.size() +"项任务", Toast.LENGTH_SHORT);
						onRefreshComplete(0, 1);
					}
					break;
				}			
			}
		}
	};

	// 业务错误
	private void handleFailure(int type, int fail_code) {
		// Only delete replies raise a toast here; list-request failures are handled through the UI
		// states in handleMessage.
		if(fail_code != 0 && fail_code != VodConstant.ERR_NO_NETWORK){
			switch(type){
				case MMsgConstant.MVOD_DELETE_LIST:
					Util.showToast(this, "删除任务失败，错误码：" + fail_code, Toast.LENGTH_SHORT);
					break;
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume,mGridView:"+mGridView);
		// 显示同步的空间数据
		if (mVodSpaceAdapter != null) {
			mVodSpaceAdapter.notifyDataSetChanged();
		}
		// The handler is registered with the manager while the screen is visible and removed in
		// onStop.
		mVodPlayManager.addObserverHandler(mCallBackHandler);
		showUI(mCurrentUiState);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d(TAG, "onKeyDown keyCode = " + keyCode+" event = "+event.getAction()+",curfocus:"+this.getCurrentFocus());
		boolean b = false;
		// Back with the popup open only closes the popup and gives focus back to the grid,
		// consuming the key; otherwise default handling applies.
		if (keyCode == KeyEvent.KEYCODE_BACK && mRightPopup.isShowing()) {
			mRightPopup.dismiss();
			mGridView.requestFocus();
			b = true;
		} else {
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "onStop");
		mVodPlayManager.removeObserverHandler(mCallBackHandler);
	}

	
	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
	}
	
	
	/**
	 * Set by onRefresh and cleared by the handler on each list reply.
	 */
	private boolean refreshing = false;
	
	// back 按键返回
	@Override
	public void onBackPressed() {
		// Back ends the screen directly, without going through the default Activity handling.
		finish();
		return;
	}
	
	@Override
	public void onDelete() {
		Util.showDialog(mDialog, "正在删除云播任务");
		// The popup's current item is wrapped in a one-item list; the reply comes back as
		// MVOD_DELETE_LIST in mCallBackHandler.
		List<VodInfo>list =new ArrayList<VodInfo>() ;
		list.add(mRightPopup.getVodInfo());
		VodPlayManager.getInstance().reqDeleteList(list, mCallBackHandler, ModuleId.Browser);
		mRightPopup.dismiss() ;
		mGridView.requestFocus() ;
		
	}
	
	@Override
	public void onPlay() {
		mRightPopup.dismiss() ;
		mGridView.requestFocus() ;
		
	}

	@Override
	public void onDownload() {
		mRightPopup.dismiss() ;
		mGridView.requestFocus() ;
	}
	
	ProgressDialog mProgressDialog;
}
