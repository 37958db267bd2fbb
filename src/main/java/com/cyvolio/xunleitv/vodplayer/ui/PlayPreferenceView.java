/*
 * Builds and drives a focus-navigated popup for choosing the playback resolution, the screen ratio
 * and a caption track. The host creates the view and gives it a play mode, shared preferences, a
 * caption list and a caption manager. It then calls show(), which lazily inflates the layout,
 * sizes the window from the caption count, marks the current choices and focuses the first
 * resolution item. Resolution and ratio clicks are only forwarded to the OnChangeListener. Caption
 * clicks rewrite the shared VideoCaption selection flags, dismiss the window, and then load or
 * close the caption through VideoCaptionManager. The focus listeners read mCurrResolutionViewID
 * and mCurrScreenViewID, which setSelectedState and the setters keep pointing at the chosen items.
 */
package com.cyvolio.xunleitv.vodplayer.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.common.log.XLLog;
import com.cyvolio.xunleitv.R;
import com.cyvolio.xunleitv.vod.model.VideoCaption;
import com.cyvolio.xunleitv.vod.model.VideoPlayMode;
import com.cyvolio.xunleitv.vod.protocol.Constant;
import com.cyvolio.xunleitv.vodplayer.vod.caption.VideoCaptionManager;
import com.cyvolio.xunleitv.vodplayer.vod.caption.XLSharePrefence;

import java.util.ArrayList;

public class PlayPreferenceView {
	private static final String TAG = "PlayPreferenceView";
	private int ROWS = 2;
	private int RESO_COLS = 3;
	private int RATIO_COLS = 4;
	/**
	 * Ids of the seven option rows: the three resolution items, then the four ratio items.
	 * itemSeleted and itemText hold the icon and the label of the same item at the same index, so
	 * all three arrays must keep this order. setmScreenType relies on the ratio items starting at
	 * index RESO_COLS.
	 */
	private static final int[] itemIds = { R.id.tv_resolution_normal,
			R.id.tv_resolution_better, R.id.tv_resolution_best,
			R.id.tv_screen_ratio_4_3, R.id.tv_screen_ratio_16_9,
			R.id.tv_full_screen, R.id.tv_orig_screen };

	private static final int[] itemSeleted = { R.id.tv_resolution_normal_select,
			R.id.tv_resolution_better_select, R.id.tv_resolution_best_select,
			R.id.tv_screen_ratio_4_3_select, R.id.tv_screen_ratio_16_9_select,
			R.id.tv_full_screen_select, R.id.tv_orig_screen_select };

	private static final int[] itemText = { R.id.tv_resolution_normal_text,
			R.id.tv_resolution_better_text, R.id.tv_resolution_best_text,
			R.id.tv_screen_ratio_4_3_text, R.id.tv_screen_ratio_16_9_text,
			R.id.tv_full_screen_text, R.id.tv_orig_screen_text };

	/**
	 * The play mode's definition code of each resolution item, lowest quality first: fluency,
	 * normal, high (Constant.FLUENCY_VOD_URL, NORMAL_VOD_URL, HIGH_VOD_URL).
	 */
	private static final int[] RESOLUTION_CODES = { Constant.FLUENCY_VOD_URL, Constant.NORMAL_VOD_URL,
			Constant.HIGH_VOD_URL };

	/**
	 * Maps a definition code to its column in the resolution row by linear search, or returns -1
	 * when the code is not in RESOLUTION_CODES. For example, Constant.NORMAL_VOD_URL gives 1.
	 */
	private static int getResolutionIndex(int code) {
		for (int i = 0; i < RESOLUTION_CODES.length; i++) {
			if (RESOLUTION_CODES[i] == code) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Row indexes into views, also used as the type argument of setSelectedState.
	 */
	private static final int RESOLUTION = 0;
	private static final int RATIO = 1;

	/**
	 * Ids of the currently chosen resolution and ratio items; the focus listener compares against
	 * them to decide which item gets the selected-and-focused look.
	 */
	private int mCurrResolutionViewID;
	private int mCurrScreenViewID;
//定义的CAPTION字幕个数
	public  static final int CAPTION_NUM = 3;
	// 菜单键按下次数
	private int counts = 0;
	//定义的默认屏幕模式
	public static final int SUITABLE_SIZE = 1;
	/**
	 * Jagged array of option rows: row RESOLUTION holds RESO_COLS items and row RATIO holds
	 * RATIO_COLS items, all filled from the inflated layout by initUI.
	 */
	private LinearLayout[][] views;
	private Context context;
	private LayoutInflater inflater;
	private View view;
	private PopupWindow popupWindow;
	private OnChangeListener mListener;
	private VideoPlayMode mVideoMode;
	/**
	 * A resolution definition code taken from the play mode or the setter, not a column index.
	 */
	private int mResolutionType;
	/**
	 * A column 0..3 of the RATIO row; for example, SUITABLE_SIZE = 1 selects the 16:9 item.
	 */
	private int mScreenType;
	private Resources resources;
	private XLSharePrefence mXlSharePrefence;
	private ArrayList<VideoCaption> mList;
	private VideoCaptionManager videoCaptionManager;
	private VideoCaption currentSelectVideoCaption;
	private ListAdapter mListAdapter; 
	private boolean mCanShow;

	/**
	 * Leaves the play mode, the preferences, mResolutionType and mScreenType unset, so both types
	 * stay 0 until setVideoPlayMode and setXLSharePrefence supply them before show().
	 */
	public PlayPreferenceView(Context context) {
		this.context = context;
		resources = context.getResources();
		mList = new ArrayList<VideoCaption>(CAPTION_NUM);
		views = new LinearLayout[ROWS][];
		views[0] = new LinearLayout[RESO_COLS];
		views[1] = new LinearLayout[RATIO_COLS];
	}

	/**
	 * Reads the saved ratio column under "setting_screen", defaulting to SUITABLE_SIZE, and takes
	 * the resolution code from the play mode. Both arguments are dereferenced here, so neither may
	 * be null.
	 */
	public PlayPreferenceView(Context context, VideoPlayMode videoMode,
			XLSharePrefence xlSharePrefence) {
		this.context = context;
		mVideoMode = videoMode;
		mXlSharePrefence = xlSharePrefence;
		mScreenType = mXlSharePrefence.getInt(
				"setting_screen", SUITABLE_SIZE);
		Log.d("screen", "read size:" + mScreenType);
		mResolutionType = mVideoMode.getUrl_type();
		resources = context.getResources();
		mList = new ArrayList<VideoCaption>(CAPTION_NUM);
		views = new LinearLayout[ROWS][];
		views[0] = new LinearLayout[RESO_COLS];
		views[1] = new LinearLayout[RATIO_COLS];
	}
/**
 * 根据View的ID 获取在数组中的索引
 * @param id
 * @return
 */
	private int getItemIndexById(int id) {
		int i;
		// The returned index addresses itemIds, itemSeleted and itemText alike, which is how an
		// item's icon and label are found from its row view.
		for (i = 0; i < itemIds.length; i++) {
			if (id == itemIds[i]) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Only the code is replaced; mCurrResolutionViewID is brought in line by setSelectedState on
	 * the next show().
	 */
	public void setVideoPlayMode(VideoPlayMode videoMode) {
		mVideoMode = videoMode;
		mResolutionType = mVideoMode.getUrl_type();
	}

	/**
	 * Re-reads the saved ratio column, overwriting any value set earlier through setmScreenType.
	 */
	public void setXLSharePrefence(XLSharePrefence xlSharePrefence) {
		mXlSharePrefence = xlSharePrefence;
		mScreenType = mXlSharePrefence.getInt(
				"setting_screen", SUITABLE_SIZE);
	}
/**
 * 初始化UI部分，非字幕View
 */
	private void initUI() {
		// The layout and the popup are created once and reused across show() calls. The row
		// lookups, listeners and size below run on every call, so a caption list changed in
		// between is reflected in the height.
		if (view == null) {
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.play_preference, null);
		}
		
		// The order of these lookups fixes each item's column, which setSelectedState matches
		// against the chosen value; the resolution items follow RESOLUTION_CODES order.
		views[RESOLUTION][0] = (LinearLayout) view
				.findViewById(R.id.tv_resolution_normal);
		views[RESOLUTION][1] = (LinearLayout) view
				.findViewById(R.id.tv_resolution_better);
		views[RESOLUTION][2] = (LinearLayout) view
				.findViewById(R.id.tv_resolution_best);

		views[RATIO][0] = (LinearLayout) view
				.findViewById(R.id.tv_screen_ratio_4_3);
		views[RATIO][1] = (LinearLayout) view
				.findViewById(R.id.tv_screen_ratio_16_9);
		views[RATIO][2] = (LinearLayout) view
				.findViewById(R.id.tv_full_screen);
		views[RATIO][3] = (LinearLayout) view
				.findViewById(R.id.tv_orig_screen);

	
		if (popupWindow == null) {
			popupWindow = new PopupWindow(view);
		}

		popupWindow.setFocusable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// Every dismissal, including the one a caption row triggers, reports onCancel to the
		// listener.
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				if (mListener != null) {
					mListener.onCancel();//监听是否已经关闭
				}
			}

		});
		views[RESOLUTION][0].setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// counts grows on every key event this item receives, of any key and either
				// action. A menu event is consumed and reported as onCancel only when counts is
				// odd. With counts 0, a menu event passes through and counts becomes 1; the next
				// menu event then cancels and counts becomes 2.
				Log.d("counts", "counts:" + counts);
				boolean result = false;
				//KEYCODE_MENU == 82
				if (keyCode == KeyEvent.KEYCODE_MENU && counts % 2 != 0) {
					Log.d("keycode", "menu:" + keyCode);
					counts++;
					if (mListener != null) {
						mListener.onCancel();//监听是否已经关闭
					}
					result = true;
				} else {
					counts++;
				}

				return result;
			}

		});
		
		//弹窗的宽度
		int width = (int) resources
				.getDimension(R.dimen.player_popup_window_width);
		//弹窗的基础高度
		int height = (int) resources
				.getDimension(R.dimen.player_popup_window_height_pending);
		
		LinearLayout layout = (LinearLayout) view.findViewById(R.id.tv_resolution_choice);
		ImageView  line = (ImageView) view.findViewById(R.id.tv_player_long_line);
		int layoutHeight = layout.getLayoutParams().height + line.getLayoutParams().height;
		Log.d("test","resolutionLayout height:"+ layout.getLayoutParams().height);
		height = height + layoutHeight * 2;
		if(mList == null || mList.size() == 0){
			height = height + layout.getLayoutParams().height;
		}else{
		int oneItemHeight = (int) resources
				.getDimension(R.dimen.player_set_caption_height);
		height = height + oneItemHeight * mList.size();
		}
		
		popupWindow.setWidth(width);
		popupWindow.setHeight(height);

	}
	
	/**
	 * 初始化UI部分，字幕View
	 */
	private void initCaptionUI(){
		LinearLayout layout = (LinearLayout)view.findViewById(R.id.tv_caption_layout);
		TextView noCaptinTextView = (TextView)view.findViewById(R.id.tv_no_caption);
		ListView listView = (ListView)view.findViewById(R.id.tv_caption_choice);
		ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
		listView.setDivider(null);
		// With no captions, the container takes its fixed no-caption height and shows the
		// placeholder text. Otherwise it is exactly caption count times the per-item height, and
		// getView forces every row to that same height so the list fits without scrolling.
		if(mList == null || mList.size() == 0){
			Log.d("show", "mlist is null");
			int height = (int) resources.getDimension(R.dimen.player_set_no_caption_height);
			layoutParams.height = height;
			layout.setLayoutParams(layoutParams);
			noCaptinTextView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}else {
		//高度=字幕个数*每个字幕所需高度
		int oneItemHeight = (int) resources
		.getDimension(R.dimen.player_set_caption_height);
		int totalHeight = oneItemHeight * mList.size();
			layoutParams.height = totalHeight; 
			layout.setLayoutParams(layoutParams);
			noCaptinTextView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			Log.d("show", "size:"+mList.size());
			// One adapter is kept for the life of the view. It reads mList directly, so it
			// reflects whatever setCaptionList stored before this show().
			if (mListAdapter == null) {
				mListAdapter = new ListAdapter();
			}
		
			// Rows take focus themselves, since the adapter reports every item disabled, so D-pad
			// navigation reaches each row's own focus and click listeners.
			listView.setAdapter(mListAdapter); 
			listView.setItemsCanFocus(true); 
			listView.setFocusable(true);
			listView.setFocusableInTouchMode(true);
		}
	}

	public int getmScreenType() {
		return mScreenType;
	}

	public void setmScreenType(int mScreenType) {
		// Column 0..3 maps to itemIds[column + RESO_COLS]; for example, 2 gives tv_full_screen.
		// Any other value leaves both fields unchanged.
		if (mScreenType >= 0 && mScreenType < RATIO_COLS) {
			this.mScreenType = mScreenType;
			mCurrScreenViewID = itemIds[mScreenType
					+ RESO_COLS];
		}
	}

	public int getmResolutionType() {
		return mResolutionType;
	}

	/**
	 * For example, a code equal to RESOLUTION_CODES[1] records tv_resolution_better as the chosen
	 * item.
	 */
	public void setmResolutionType(int mResolutionType) {
		if (mResolutionType > 0 && mResolutionType <= RESO_COLS) {
			this.mResolutionType = mResolutionType;
			// The resolution type is a definition code; its item is found through RESOLUTION_CODES.
			// Values outside 1..RESO_COLS are ignored.
			mCurrResolutionViewID = itemIds[getResolutionIndex(mResolutionType)];
		}
	}

	public void show() {
		// initUI must run first, because it creates the popup and looks up the rows. Selection
		// state is applied after the window appears and before the focus request, so the first
		// item's focus callback already sees the current ids.
		initUI();
		popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
		XLLog.log(TAG, "wxh" + popupWindow.getWidth() + popupWindow.getHeight());
		setSelectedState(view, RESOLUTION, mResolutionType);
		setSelectedState(view, RATIO, mScreenType);
		views[0][0].requestFocus();
		// The caption area is laid out last; the window already has its full height from initUI.
		initCaptionUI();
	}

	/**
	 * Marks the item at the chosen column with the select icon and green text, gives every other
	 * item a hidden icon and white text, and records the chosen item's id. It also attaches the
	 * shared focus and click listeners to each item. For RESOLUTION, choose is a definition code
	 * and is first turned into a column, so a code not in RESOLUTION_CODES marks no item; for
	 * RATIO, choose is the column itself.
	 */
	private void setSelectedState(View view, int type, int choose) {
		switch (type) {
		case RESOLUTION:
			// Resolution values are definition codes; RESOLUTION_CODES gives their column.
			int chooseRela = getResolutionIndex(choose);
			for (int i = 0; i < views[type].length; i++) {
				int index = getItemIndexById(views[type][i].getId());
				ImageView imageView = (ImageView) view
						.findViewById(itemSeleted[index]);
				TextView textView = (TextView) view
						.findViewById(itemText[index]);
				if (i == chooseRela) {
					imageView.setImageResource(R.drawable.player_item_select);
					imageView.setVisibility(View.VISIBLE);
					textView.setTextColor(resources
							.getColor(R.color.player_text_color_green));
					mCurrResolutionViewID = views[type][i].getId();
				} else {
					imageView.setVisibility(View.GONE);
					textView.setTextColor(resources
							.getColor(R.color.player_text_color_white));
				}
				views[type][i].setOnFocusChangeListener(onFocusChangeListener);
				views[type][i].setOnClickListener(mOnClickListener);
			}
			break;
		case RATIO:
			for (int i = 0; i < views[type].length; i++) {
				int index = getItemIndexById(views[type][i].getId());
				ImageView imageView = (ImageView) view
						.findViewById(itemSeleted[index]);
				TextView textView = (TextView) view
						.findViewById(itemText[index]);
				if (i == choose) {
					imageView.setImageResource(R.drawable.player_item_select);
					imageView.setVisibility(View.VISIBLE);
					textView.setTextColor(resources
							.getColor(R.color.player_text_color_green));
					mCurrScreenViewID = views[type][i].getId();
				} else {
					imageView.setVisibility(View.GONE);
					textView.setTextColor(resources
							.getColor(R.color.player_text_color_white));
				}
				views[type][i].setOnFocusChangeListener(onFocusChangeListener);
				views[type][i].setOnClickListener(mOnClickListener);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Only reports the choice to the listener. mResolutionType, mScreenType and the on-screen
	 * marks change through the setters and the next show(), not here.
	 */
	View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.d("click", "v:" + v);
			// Resolution items send their definition code and ratio items send 0..3. These are the
			// same ranges the setters accept.
			switch (v.getId()) {
			case R.id.tv_resolution_normal:
				mListener.onResolutionChange(RESOLUTION_CODES[0]);
				break;
			case R.id.tv_resolution_better:
				mListener.onResolutionChange(RESOLUTION_CODES[1]);
				break;
			case R.id.tv_resolution_best:
				mListener.onResolutionChange(RESOLUTION_CODES[2]);
				break;
			case R.id.tv_screen_ratio_4_3:
				mListener.onScreenRatioChange(0);
				break;
			case R.id.tv_screen_ratio_16_9:
				mListener.onScreenRatioChange(1);
				break;
			case R.id.tv_full_screen:
				mListener.onScreenRatioChange(2);
				break;
			case R.id.tv_orig_screen:
				mListener.onScreenRatioChange(3);
				break;
			default:
				break;
			}

		}
	};

	/**
	 * On gaining focus an item gets the focus background; if it is a chosen item, its icon
	 * switches to the focused variant and its text turns white. On losing focus the background is
	 * cleared, and a chosen item returns to the plain icon and green text. Unchosen items only
	 * change background.
	 */
	android.view.View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			Log.d("focus", "" + v);
			LinearLayout iView = (LinearLayout) v;
			int index = getItemIndexById(iView.getId());
			ImageView imageView = (ImageView) view
					.findViewById(itemSeleted[index]);
			TextView textView = (TextView) view.findViewById(itemText[index]);
			if (hasFocus) {

				iView.setBackgroundResource(R.drawable.player_item_focus);
				if (iView.getId() == mCurrResolutionViewID
						|| iView.getId() == mCurrScreenViewID) {
					imageView
							.setImageResource(R.drawable.player_item_select_focus);
					textView.setTextColor(resources
							.getColor(R.color.player_text_color_white));
				}
			} else {
				iView.setBackgroundResource(0);
				if (iView.getId() == mCurrResolutionViewID
						|| iView.getId() == mCurrScreenViewID) {
					imageView.setImageResource(R.drawable.player_item_select);
					textView.setTextColor(resources
							.getColor(R.color.player_text_color_green));
				}
			}

		}
	};

	/**
	 * The ratio callback receives a column 0..3 and the resolution callback a code from
	 * RESOLUTION_CODES. onCancel fires on every dismissal and from the first resolution item's
	 * menu-key handling.
	 */
	public static interface OnChangeListener {
		public void onScreenRatioChange(int ratio);

		public void onResolutionChange(int resolution);

		public void onCancel();
	}

	public void setOnChangeListener(OnChangeListener listener) {
		mListener = listener;
	}

	public void setMiniMode() {

	}


	/**
	 * 设置字幕列表，最多保留CAPTION_NUM个
	 * @param list
	 */
	public void setCaptionList(ArrayList<VideoCaption> list) {
		if (mList != null) {
			// Each call replaces the list with up to CAPTION_NUM entries of the new one.
			mList.clear();
			// The caption objects themselves are shared with the caller's list, so is_select
			// changes made here are visible there. For example, passing five captions keeps the
			// first three.
			for (int i = 0; i < list.size() && i < PlayPreferenceView.CAPTION_NUM; i++) {
				mList.add(list.get(i));
			}
		}
	}
	/**
	 * 设置字幕管理器
	 * @param vcm
	 */
	public void setVideoCaptionManager(VideoCaptionManager vcm) {
		this.videoCaptionManager = vcm;
	}
	
	
	public void dismiss(){
		// Does nothing before the first show() or when the window is already hidden.
		if(popupWindow != null && popupWindow.isShowing()){
			
			popupWindow.dismiss();
		}
	}
	/**
	 * 弹窗是否正在显示
	 * @return
	 */
	public boolean isShowing(){
		if(popupWindow != null ){
			return popupWindow.isShowing();
		}
		return false;
	}


/**
 * 自动加载第一个字幕
 */
	public void autoLoadFirstCaption(){
		// Marks the first caption selected and loads it on a new thread. setVideoCaptionManager
		// must have been called first, and the flag is written from that thread.
		if(this.mList.size()> 0){
			Log.d("xxx", "auto load caption");
			new Thread(new Runnable() {
				public void run() {
					currentSelectVideoCaption = mList.get(0);
					currentSelectVideoCaption.is_select = true;
					videoCaptionManager.loadVideoCaption(currentSelectVideoCaption);
					
				}
			}).start();
		}
		
	}
	
	/**
	 * ListView的设配器
	 */
	private class ListAdapter extends BaseAdapter{
		
		@Override
		public int getCount() {
			// Counts and items come straight from mList, so notifyDataSetChanged after flipping
			// is_select redraws the marks.
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Every row reports itself disabled, so the ListView performs no item selection of its
		 * own; clicks and focus go to the listeners that getView attaches to each row.
		 */
		@Override
		public boolean isEnabled(int position) { 
			return false; 
		} 

		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// A recycled row is rebound in full: height, name, bottom line, selection marks, and
			// new listeners bound to this position's caption.
			if(convertView == null ){
				convertView = inflater.inflate(R.layout.layout_select_subtitle, null);
			}
			// Uses the same per-item height that initUI and initCaptionUI multiply by the caption
			// count.
			int height = (int) resources.getDimension(R.dimen.player_set_caption_height);
			AbsListView.LayoutParams param = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, height); 
			convertView.setLayoutParams(param);
			final ImageView selectIconImageView = (ImageView)convertView.findViewById(R.id.tv_caption_select);
			final TextView tvName = (TextView)convertView.findViewById(R.id.tv_caption_name);
			final ImageView bottomLineImageView = (ImageView)convertView.findViewById(R.id.player_caption_line);
			
			final VideoCaption temp = (VideoCaption) getItem(position);
			tvName.setText(""+temp.sname);
			//如果是最后一项，底部的线应该被隐藏起来
			if(position == getCount() - 1){
				bottomLineImageView.setVisibility(View.INVISIBLE);
			}else {
				bottomLineImageView.setVisibility(View.VISIBLE);
			}
			if(temp.is_select){
				selectIconImageView.setVisibility(View.VISIBLE);
				tvName.setTextColor(resources.getColor(R.color.player_text_color_green));
			}else {
				selectIconImageView.setVisibility(View.INVISIBLE);
				tvName.setTextColor(resources.getColor(R.color.player_text_color_white));
			}
			
			// Focus restyles a selected row the way the option items are restyled; an unselected
			// row only changes background.
			convertView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					Log.d("listView", hasFocus +" focus"+v);
					//焦点改变的时候应该改变背景
				if(hasFocus){
					v.setBackgroundResource(R.drawable.player_item_focus);
					if(temp.is_select){
						selectIconImageView.setVisibility(View.VISIBLE);
						selectIconImageView.setImageResource(R.drawable.player_item_select_focus);
						tvName.setTextColor(resources.getColor(R.color.player_text_color_white));
					}
				}else {
					v.setBackgroundResource(0);
					if(temp.is_select){
						selectIconImageView.setVisibility(View.VISIBLE);
						selectIconImageView.setImageResource(R.drawable.player_item_select);
						tvName.setTextColor(resources.getColor(R.color.player_text_color_green));
					}
				}
				}
			});
			// A click toggles the caption. On the selected row it clears every flag, closes
			// captions, shows a toast, dismisses and returns with nothing loaded. On any other row
			// it makes that row the only selected one, records it as currentSelectVideoCaption,
			// dismisses the window and loads it on a new thread. For example, clicking row 1 while
			// row 0 is selected leaves only row 1 flagged.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					//对应的字幕是否已经显示
					if(temp.is_select){
						//如果点击了已经选择字幕，应该关闭字幕
						for(int i=0; i< mList.size();i++){
							VideoCaption temp = mList.get(i);
							temp.is_select = false;
						}
						//刷新列表显示
						mListAdapter.notifyDataSetChanged();
						//关闭字幕
					if(videoCaptionManager != null){
						videoCaptionManager.close();
					}
					Toast.makeText(context, "已关闭字幕" ,Toast.LENGTH_SHORT).show();
					popupWindow.dismiss();
					return;
					}else {
						// 加载显示需要的字幕
						currentSelectVideoCaption = temp;
						// position is the one captured when this row was bound; each index is
						// compared against it so exactly one flag stays true.
						for(int i=0; i< mList.size();i++){
							VideoCaption temp = mList.get(i);
							temp.is_select = (position == i);
						}
						//刷新列表显示
						mListAdapter.notifyDataSetChanged();
						Toast.makeText(context, "已开启字幕,字幕加载中..." ,Toast.LENGTH_SHORT).show();
						
						}
					
					popupWindow.dismiss();
					
					// Loading runs on a new thread after the window has been dismissed, using the
					// caption recorded in this click.
					new Thread(new Runnable() {
						public void run() {
							videoCaptionManager.loadVideoCaption(currentSelectVideoCaption);
							
						}
					}).start();
				}
			});
			
			return convertView;
		}

	
	}
	

}
