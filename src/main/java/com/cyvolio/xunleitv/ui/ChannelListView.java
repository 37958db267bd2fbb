/*
 * A ListView that remembers a position set from outside. When it gains focus, it scrolls to that
 * row and selects it, using row 0 if none was set. Losing focus goes through the normal ListView
 * handling.
 */
package com.cyvolio.xunleitv.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.ListView;

public class ChannelListView extends ListView
{
	private int mSelectedPosition = -1;
	public ChannelListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		if (gainFocus) {
			requestFocus();
			if (mSelectedPosition < 0) {
				mSelectedPosition = 0;
			}
			smoothScrollToPosition(mSelectedPosition);
			setSelection(mSelectedPosition);
		} else {
			super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		}
	}
	
	/**
	 * The position is stored without checking. A negative value becomes 0 on the next focus gain.
	 */
	public void setSelectedPosition(int position) {
		mSelectedPosition = position;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
}
