package com.cyvolio.cloud.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import com.cyvolio.xunleitv.vod.ui.MyGridView;

/**
 * A TV grid: the selected item grows by the item scale over a few frames and gets a focus frame
 * (and a shadow) drawn around its focus view; moving down from the last row asks the
 * OnRefreshDownListener for more items.
 */
public class FocusedGridView extends MyGridView {

	/** Asked for the next page when the user moves down past the last row. */
	public interface OnRefreshDownListener {
		void onRefresh();
	}

	/** Told of each item that gains (isSelected true) or loses (false) the selection. */
	public interface FocusItemSelectedListener {
		void onItemSelected(View v, int position, boolean isSelected, AdapterView parent);
	}

	private static final int FRAME_MS = 16;
	private static final int FRAME_PX = 6;

	private int mFrameRate = 6;
	private float mScaleX = 1.0f;
	private float mScaleY = 1.0f;
	private Drawable mFocusDrawable;
	private Drawable mFocusShadowDrawable;
	private int mFocusViewId = View.NO_ID;
	private int mHeaderPosition = -1;
	private OnRefreshDownListener mOnRefreshDownListener;
	private View mSelectedView;
	private int mSelectedPos = INVALID_POSITION;

	public FocusedGridView(Context context) {
		super(context);
		init();
	}

	public FocusedGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public FocusedGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setWillNotDraw(false);
		setChildrenDrawingOrderEnabled(true);
	}

	/** Number of frames the scale animation of a newly selected item takes. */
	public void setFrameRate(int frameRate) {
		mFrameRate = frameRate;
	}

	public void setItemScaleValue(float scaleX, float scaleY) {
		mScaleX = scaleX;
		mScaleY = scaleY;
	}

	public void setFocusResId(int resId) {
		mFocusDrawable = getResources().getDrawable(resId);
	}

	public void setFocusShadowResId(int resId) {
		mFocusShadowDrawable = getResources().getDrawable(resId);
	}

	/** The child of an item view the focus frame is drawn around (the whole item if absent). */
	public void setFocusViewId(int id) {
		mFocusViewId = id;
	}

	/** A header item at this position is not scaled or framed. */
	public void setHeaderPosition(int position) {
		mHeaderPosition = position;
	}

	public void setOnRefreshDownListener(OnRefreshDownListener listener) {
		mOnRefreshDownListener = listener;
	}

	public void setOnItemSelectedListener(final FocusItemSelectedListener listener) {
		super.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (view == null) {
					return; // not laid out yet
				}
				if (mSelectedView != null && mSelectedView != view) {
					listener.onItemSelected(mSelectedView, mSelectedPos, false, parent);
				}
				changeSelected(view, position);
				listener.onItemSelected(view, position, true, parent);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				if (mSelectedView != null) {
					listener.onItemSelected(mSelectedView, mSelectedPos, false, parent);
				}
				changeSelected(null, INVALID_POSITION);
			}
		});
	}

	private void changeSelected(View view, int position) {
		if (mSelectedView != null && mSelectedView != view) {
			mSelectedView.animate().scaleX(1.0f).scaleY(1.0f).setDuration(mFrameRate * FRAME_MS).start();
		}
		mSelectedView = view;
		mSelectedPos = position;
		if (view != null && position != mHeaderPosition) {
			view.animate().scaleX(mScaleX).scaleY(mScaleY).setDuration(mFrameRate * FRAME_MS).start();
		}
		invalidate();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && isInLastRow() && mOnRefreshDownListener != null) {
			mOnRefreshDownListener.onRefresh();
		}
		return super.onKeyDown(keyCode, event);
	}

	private boolean isInLastRow() {
		int count = getCount();
		int columns = Math.max(1, getNumColumns());
		int pos = getSelectedItemPosition();
		return count > 0 && pos != INVALID_POSITION && (pos / columns) == ((count - 1) / columns);
	}

	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		// the selected item is drawn last, so its grown view lies over its neighbours
		int selected = getSelectedItemPosition() - getFirstVisiblePosition();
		if (selected < 0 || selected >= childCount) {
			return i;
		}
		if (i == childCount - 1) {
			return selected;
		}
		return i >= selected ? i + 1 : i;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// the focus background is drawn first, a little larger than the grown focus view, so it
		// shows as a frame behind the selected item
		drawFocus(canvas);
		super.dispatchDraw(canvas);
	}

	private void drawFocus(Canvas canvas) {
		View item = getSelectedView();
		if (item == null || !hasFocus() || getSelectedItemPosition() == mHeaderPosition) {
			return;
		}
		View target = mFocusViewId != View.NO_ID ? item.findViewById(mFocusViewId) : null;
		if (target == null) {
			target = item;
		}
		Rect r = new Rect();
		target.getDrawingRect(r);
		offsetDescendantRectToMyCoords(target, r);
		float dx = r.width() * (item.getScaleX() - 1) / 2;
		float dy = r.height() * (item.getScaleY() - 1) / 2;
		r.inset(-(int) dx - FRAME_PX, -(int) dy - FRAME_PX);
		if (mFocusShadowDrawable != null) {
			Rect s = new Rect(r);
			s.inset(-FRAME_PX, -FRAME_PX);
			mFocusShadowDrawable.setBounds(s);
			mFocusShadowDrawable.draw(canvas);
		}
		if (mFocusDrawable != null) {
			mFocusDrawable.setBounds(r);
			mFocusDrawable.draw(canvas);
		}
	}
}
