/*
 * Shows the sub-files of one BT task in a focus grid and opens an action popup for the item the
 * user clicks. onCreate reads the task's info hash, source URL and name from the launch extras and
 * takes the sub-list that VodPlayManager holds for that hash. It asks the manager for the list
 * only when none is held, and the reply comes back to mCallBackHandler. Every screen change goes
 * through showUI, which records the state, toggles the grid and the progress dialog, and closes
 * the activity when the list is empty or the request failed.
 */
package com.cyvolio.xunleitv.vod.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.cloud.widget.FocusedGridView;
import com.cyvolio.xunleitv.R;
import com.cyvolio.xunleitv.util.Util;
import com.cyvolio.xunleitv.vod.protocol.MMsgConstant;
import com.cyvolio.xunleitv.vod.protocol.VodConstant;
import com.cyvolio.xunleitv.vod.protocol.VodInfo;
import com.cyvolio.xunleitv.vod.protocol.VodPlayManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

/**
 * 点播，点击BT文件，请求BT下载列表
 *
 */
public class VodBtListActivity extends Activity implements RightPopup.OperateListener {
    private ProgressDialog mDialog;
    private VodPlayManager mVodPlayManager;
    private String mBtInfoHash;
    private String mBtOrinUrl;
    private TextView mTvTitle;
    private TextView textView;
    private FocusedGridView mGridView;
    /**
     * Sub-task list for mBtInfoHash: null until known, empty while the cloud is still downloading,
     * filled once the sub-tasks exist; the adapter is built around this reference.
     */
    private List<VodInfo> mListData;
    private VodBtAdapter mVodBtAdapter;

    private float mScaleValue = 1.1f;
    /**
     * 右边弹出菜单
     */
    private RightPopup mRightPopup;
    /**
     * 当前界面显示的状态
     */
    private UiState mCurrentUiState;
    /**
     * Parent layout that showUI forces visible whenever the list is shown.
     */
    private View mfatherView;

    private int mBtFromUI;
    private String mBtFileName;

    /**
     * Receives replies from VodPlayManager and is also handed to RightPopup, so it may see message
     * types other than MVOD_REQ_SUB_BT; each message first goes through handleFailure, then the
     * switch acts on sub-list replies only.
     */
    private Handler mCallBackHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            handleFailure(msg.what, msg.arg1);
            switch (msg.what) {
                case MMsgConstant.MVOD_REQ_SUB_BT: {
                    // ERR_NO_NETWORK is not treated as an error: the screen is chosen from the list
                    // already held, with an empty list meaning the sub-tasks are still
                    // downloading.
                    if(msg.arg1 == VodConstant.ERR_NO_NETWORK){
                        if(mListData !=null &&mListData.size() == 0){//代表正在下载中。
                            showUI(UiState.SHOW_EMPTY_TIP);
                        }else if(mListData !=null){
                            //数据已经存在。
                            showUI(UiState.SHOW_LIST);
                        }else{
                            //数据不存在。
                            showUI(UiState.SHOW_ERROR_TIP);
                        }
                    }else if (msg.arg1 == 0) {
                        // On success msg.obj carries the fetched sub-list, which replaces the one
                        // held so far.
                        mListData = (List<VodInfo>) msg.obj;
                        if (mListData.size() == 0) {
                            showUI(UiState.SHOW_EMPTY_TIP);
                            // Returning here skips notifyDataChanged; SHOW_EMPTY_TIP closes the
                            // activity anyway.
                            return;
                        }
                        notifyDataChanged();
                        showUI(UiState.SHOW_LIST);
                    } else {
                        showUI(UiState.SHOW_ERROR_TIP);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    private View.OnClickListener mOnclickListenner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_empty_tip:
                    // 点击空提示时重新请求BT子任务
                    showUI(UiState.SHOW_LOADING);
                    mVodPlayManager.reqSubBt(mBtInfoHash, mCallBackHandler);
                    break;
                default:
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vod_bt_list_main);
        mfatherView=findViewById(R.id.father_layout);
        Log.d("VodBtListActivity","onCreate:"+this);
        initViews();
        mVodPlayManager = VodPlayManager.getInstance();
        // 获取传递的参数.
        Bundle lauch_bundle = getIntent().getExtras();
        // Launch extras: ac_bt_infohash keys both the cached list and the request, ac_bt_orin_url
        // is copied into each clicked item, and ac_bt_name becomes the title.
        mBtInfoHash = lauch_bundle.getString("ac_bt_infohash");
        mBtOrinUrl = lauch_bundle.getString("ac_bt_orin_url");
        mListData = mVodPlayManager.getBtSubList(mBtInfoHash);
        Log.d("VodBtListActivity","onCreate mListData:"+mListData);
        mBtFileName=lauch_bundle.getString("ac_bt_name");
        
        try {
        	// The name arrives URL-encoded; decoding turns %XX sequences into UTF-8 characters and
        	// '+' into a space, and on a malformed escape the stack trace is printed and the name
        	// is kept as received.
        	mBtFileName=URLDecoder.decode(mBtFileName,"utf-8");
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        
        mTvTitle.setText(mBtFileName);

        // The held list picks the first screen: null means it was never fetched, so request it and
        // wait for the handler; empty means the cloud download is still running; otherwise the
        // items are shown at once without a request.
        if (mListData == null) {
            showUI(UiState.SHOW_LOADING);
            Log.d("VodBtListActivity","onCreate reqSubBt");
            mVodPlayManager.reqSubBt(mBtInfoHash, mCallBackHandler);
        } else if (mListData.size() == 0) {
            // 当前正在下载
            showUI(UiState.SHOW_EMPTY_TIP);
        } else {
            showUI(UiState.SHOW_LIST);
            notifyDataChanged();
        }
    }

    private void initViews() {
    	((TextView) findViewById(R.id.tv_loading)).setText("正在获取BT子任务");
        textView=(TextView) findViewById(R.id.currentRecord);
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mGridView = (FocusedGridView) findViewById(R.id.gridview);
        mDialog = new ProgressDialog(this);
        mRightPopup = new RightPopup(this);
        mRightPopup.setCallbackHandler(mCallBackHandler);
        mRightPopup.setOperateListener(this);

        // 初始强制去掉右边菜单显示。
        mRightPopup.dismiss();
        // The dialog stays up until showUI reaches any state other than SHOW_LOADING.
        Util.showDialog(mDialog, "正在获取BT列表");
        mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return true;
            }
        });

        mGridView.setFrameRate(6);
        float xScale = 1.13f;
        float yScale = 1.14f;
        mGridView.setItemScaleValue(xScale, yScale);
        mGridView.setFocusResId(R.drawable.homepage_item_focused_background);
        mGridView.setFocusShadowResId(R.drawable.homepage_item_focused_background);
        mGridView.setFocusViewId(R.id.grid_item);
        // The hasCoverFlow extra, false by default, makes position 0 the grid's header position.
        boolean hasCoverFlow = getIntent().getBooleanExtra("hasCoverFlow", false);
        if(hasCoverFlow){
        	mGridView.setHeaderPosition(0);
        }

        mGridView.setSelected(true);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions at or beyond the list size are ignored; the grid only gets items after
                // notifyDataChanged, which runs once a list is held.
                if (position < mListData.size()) {
                    VodInfo vod = mVodBtAdapter.getItem(position);
                    if (vod != null) {
                        // Before the popup opens, the item is stamped with the task's source URL,
                        // or the literal text "null" when that extra was missing, and with the BT
                        // name, falling back to the item's own file_name when the name is null.
                        vod.src_url = mBtOrinUrl;
                        vod.bt_file_name=mBtFileName;
                        if (vod.src_url == null) {
                            vod.src_url = "null";
                        }
                        if(vod.bt_file_name==null){
                        	vod.bt_file_name=vod.file_name;
                        }
                        mRightPopup.setVodInfo(vod, true);
                        mRightPopup.show();
                    }
                }
            }
        });
        mGridView.setOnItemSelectedListener(new FocusedGridView.FocusItemSelectedListener(){
        	
			@Override
			public void onItemSelected(View view, int position, boolean isSelected,
					AdapterView parent) {
				 Log.d("onItemSelected33","View ="+view+",position:"+position+",isSelected:"+isSelected+",parent:"+parent);
				 // Only the selected item's title keeps its marquee, with a limit of 10000
				 // repeats; deselected items are set back to 0.
				 if(isSelected){
					 ((TextView) view.findViewById(R.id.item_text)).setMarqueeRepeatLimit(10000);
				 }else{
					 ((TextView) view.findViewById(R.id.item_text)).setMarqueeRepeatLimit(0);
				 }
			}
        	
        });
    }

    private void updateBottomUI() {
    	// Footer count; for example, 12 items give 当前有12条记录.
    	String str=String.format("当前有%d条记录", mListData.size());
    	textView.setText(str);
    }

    private void notifyDataChanged() {
        // The first call builds the adapter around the current mListData and attaches it to the
        // grid; later calls only notify it.
        if (mVodBtAdapter == null) {
            mVodBtAdapter = new VodBtAdapter(this, mListData, VodBtAdapter.TYPE_BT);
            mGridView.setAdapter(mVodBtAdapter);
        } else {
            mVodBtAdapter.notifyDataSetChanged();
        }
        if (mListData != null) {
            updateBottomUI();
        }
    }

    /**
     * Screen states; only SHOW_LIST keeps the activity open with content, and the two tip states
     * close it.
     */
    enum UiState {
        SHOW_LIST, SHOW_LOADING, SHOW_ERROR_TIP, SHOW_EMPTY_TIP
    }

    private void showUI(UiState ui_state) {
        // The state is stored so that onResume can apply it again when the activity returns to the
        // foreground.
        mCurrentUiState = ui_state;
        Log.d("VodBtListActivity","mGridView:"+mGridView+",Visibility:"+mGridView.getVisibility()+",ui_state:"+ui_state+",mfatherView Visibility:"+mfatherView.getVisibility());
        // The grid is visible only in SHOW_LIST; SHOW_LOADING just hides it and leaves the
        // progress dialog showing.
        mGridView.setVisibility(ui_state == UiState.SHOW_LIST ? View.VISIBLE : View.GONE);
        if (ui_state == UiState.SHOW_LIST) {
        	mfatherView.setVisibility(View.VISIBLE);
            Util.dismissDialog(mDialog);
        } else if (ui_state == UiState.SHOW_EMPTY_TIP) {
            Util.dismissDialog(mDialog);
        	Util.showToast(VodBtListActivity.this,"云端下载中，请稍等",Toast.LENGTH_SHORT);
            // finish follows the toast, so the empty tip is only a notice and the user goes back
            // to the previous screen.
            finish();
        } else if (ui_state == UiState.SHOW_ERROR_TIP) {
            Util.dismissDialog(mDialog);
        	Util.showToast(VodBtListActivity.this,"获取BT子任务失败，请点击重试",Toast.LENGTH_SHORT);
            finish();
        }
        // Focus is requested only when the grid is visible, so the first item can be reached with
        // the remote at once.
        if(mGridView.getVisibility()==View.VISIBLE){
            boolean bRes=mGridView.requestFocus();
            Log.d("VodBtListActivity", "mGridView requestFocus:"+bRes+",ui_state:"+ui_state);
        }
        getCurrentFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("VodBtListActivity", "onResume");
        // The observer is registered from onResume until onStop, so manager messages are not
        // handled while the activity is stopped; the stored state, which onCreate always sets, is
        // then applied again.
        mVodPlayManager.addObserverHandler(mCallBackHandler);
        showUI(mCurrentUiState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("VodBtListActivity", "onPause");
    }
    @Override
    protected void onStop() {
        super.onStop();
        Log.d("VodBtListActivity", "onStop");
        mVodPlayManager.removeObserverHandler(mCallBackHandler);
    }

    @Override
    protected void onDestroy() {
        Log.d("VodBtListActivity", "onDestroy");
        super.onDestroy();
    }

    private void handleFailure(int type, int fail_code) {
        // Zero is success and ERR_NO_NETWORK the no-network code; neither shows a toast. Only
        // delete failures (1007) are reported here.
        if (fail_code == 0 || fail_code == VodConstant.ERR_NO_NETWORK) {
            return;
        }
        switch (type) {
            case MMsgConstant.MVOD_DELETE_LIST:
            	Util.showToast(VodBtListActivity.this,"删除任务失败，错误码："+fail_code,Toast.LENGTH_SHORT);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }


    /**
     * Each popup action (delete, play, download) here only closes the popup and returns focus to
     * the grid.
     */
    @Override
    public void onDelete() {
        mRightPopup.dismiss();
        mGridView.requestFocus();
    }

    @Override
    public void onPlay() {
        mRightPopup.dismiss();
        mGridView.requestFocus();
    }

    @Override
    public void onDownload() {
        mRightPopup.dismiss();
        mGridView.requestFocus();
    }

}
