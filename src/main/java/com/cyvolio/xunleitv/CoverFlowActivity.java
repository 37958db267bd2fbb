/*
 * Test screen pairing a 10-row channel list with a 20-cell grid of placeholder images. Tapping a
 * list row goes through setCurSelectedPosition, which paints the previously chosen row's text
 * light gray and the new row's text green, then tells the list which position is selected. One
 * second after creation, a handler message selects row 0 and moves focus to the grid. Toasts echo
 * the positions involved.
 */
package com.cyvolio.xunleitv;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvolio.common.androidutil.HandlerUtil;
import com.cyvolio.xunleitv.ui.ChannelListView;
import com.cyvolio.xunleitv.util.Util;

public class CoverFlowActivity extends Activity  {

	private ChannelListView mLeftList;
	private GridView mGridView;
	private View mLastSelectedChannel;
	/**
	 * Holds -1 until a row is chosen, so the first call to setCurSelectedPosition never matches a
	 * real position.
	 */
	private int mLastSelectedChannelPos = -1;
	private MyAdapter mGridAdapter;
	private MyListAdapter mListAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cover_flow_activity);
		
		mLeftList = (ChannelListView)findViewById(R.id.left_list);
		mListAdapter = new MyListAdapter();
		mLeftList.setAdapter(mListAdapter);
		mLeftList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				setCurSelectedPosition(position);
				Util.showToast(CoverFlowActivity.this, "click listView item position:" + position, false);
			}
		});
		mGridView = (GridView)findViewById(R.id.gridView);
		mGridAdapter = new MyAdapter();
		mGridView.setAdapter(mGridAdapter);
		mHandler.sendEmptyMessageDelayed(MSG_INIT_FOCUS, 1000);
	}
	
	/**
	 * Highlights a row given as a view rather than a position, remembering it in
	 * mLastSelectedChannel; a repeat of the current view does nothing.
	 */
	private void setCurSelectedView(View curSelectedChannel) {
		if (curSelectedChannel != null 
				&& !mLastSelectedChannel.equals(curSelectedChannel)) {
			if (mLastSelectedChannel != null) {
				setTextBackground(mLastSelectedChannel, false);
			}
			curSelectedChannel.setSelected(true);
			mLastSelectedChannel = curSelectedChannel;
			setTextBackground(mLastSelectedChannel, true);
			Util.showToast(this, "curSelected:" + curSelectedChannel.getId(), false);
		}
			
	}
	
	private void setCurSelectedPosition(int pos) {
		// Negative positions and a repeat of the current position are ignored, so reselecting a
		// row does not recolor it or toast again.
		if (pos >= 0 && mLastSelectedChannelPos != pos) {
			// getChildAt takes an index among visible children, so positions are made relative to
			// the first visible row.
			View v = mLeftList.getChildAt(mLastSelectedChannelPos - mLeftList.getFirstVisiblePosition());
			// The stored position is -1 on the first call, so the computed index is negative,
			// getChildAt returns null and there is no old row to clear.
			if (v != null) {
				setTextBackground(v, false);
			}
			View curView = mLeftList.getChildAt(pos - mLeftList.getFirstVisiblePosition());
			setTextBackground(curView, true);
			mLastSelectedChannelPos = pos;
			mLeftList.setSelectedPosition(mLastSelectedChannelPos);
			Util.showToast(this, "curSelected:" + pos, false);
		}
	}
	
	/**
	 * Green (0xFF00FF00) marks the chosen row and light gray (0xFFF1F1F1) the rest; the view
	 * passed in must contain a channel_item_text child.
	 */
	private void setTextBackground(View containView, boolean isHover) {
		int color;
		if (isHover) {
			color = 0xFF00FF00;
		} else {
			color = 0xFFF1F1F1;
		}
		TextView textView = (TextView)containView.findViewById(R.id.channel_item_text);
		textView.setBackgroundColor(color);
	}
	
	
	/**
	 * Feeds the grid 20 fixed 220x300 image cells that carry no data, so getItem and getItemId
	 * return placeholders.
	 */
	public class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return 20;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				ImageView imageView = new ImageView(CoverFlowActivity.this);
				AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(220, 300);
				imageView.setLayoutParams(layoutParams);
		        imageView.setBackgroundResource(R.drawable.cover_flow_selector);
		        imageView.setImageResource(R.drawable.kankan_item_image_default);
		        imageView.setOnClickListener(new View.OnClickListener() {
		            
		            @Override
		            public void onClick(View v) {
		                Util.showToast(CoverFlowActivity.this, "click GridView item position:" + v.getId(), false);
		            	
		            }
		        });
		        convertView = imageView;
			}
			// The id is set on every bind, so a recycled cell reports its current position when
			// the click listener reads v.getId().
			convertView.setId(position);
			return convertView;
		}
	}
	
	public class MyListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return 10;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Each row is 50 px high and fills the list width; the frame itself is made
				// non-focusable.
				FrameLayout frameLayout = (FrameLayout)LayoutInflater.from(CoverFlowActivity.this).inflate(R.layout.channel_item_view, null);
				AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, 50);
				frameLayout.setLayoutParams(layoutParams);
				frameLayout.setFocusable(false);
		        convertView = frameLayout;
			}
			// The position is set as the tag and the label on every bind, so recycled rows show
			// their new position.
			convertView.setTag(position);
			TextView textView = (TextView)convertView.findViewById(R.id.channel_item_text);
			textView.setText("" + position);
			return convertView;
		}
	}
	
	private static final int MSG_INIT_FOCUS = 0;
	private HandlerUtil.MessageListener mListener = new HandlerUtil.MessageListener() {
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			// The 1000 ms delay set in onCreate gives the list time to lay out, so getChildAt(0)
			// can return the first row. That row is recorded, highlighted through
			// setCurSelectedPosition(0), and then focus moves to the grid.
			case MSG_INIT_FOCUS:
				mLeftList.setSelection(0);
				View selectedView = mLeftList.getChildAt(0);
				mLastSelectedChannel = selectedView;
				setCurSelectedPosition(0);
				mGridView.setSelection(0);
				mGridView.requestFocus();
				break;
			}
		}
	};
	
	/**
	 * Instance fields initialise in declaration order, so mListener already exists when this
	 * handler is built.
	 */
	private HandlerUtil.StaticHandler mHandler = new HandlerUtil.StaticHandler(mListener);
}
