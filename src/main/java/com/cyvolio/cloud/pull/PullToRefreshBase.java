/*
 * Makes a vertical LinearLayout a pull-to-refresh container. A subclass supplies the scrolling
 * child and says when it sits at its edge. The base hides the header behind negative padding and
 * scrolls it in as the finger drags. onInterceptTouchEvent watches the gesture until the child is
 * at its edge and the finger has passed the slop. Then onTouchEvent takes over, moving the header
 * and stepping mState from pull to release to refreshing. mMode picks the header's side and the
 * sign of both scrolling and pull distance.
 */
package com.cyvolio.cloud.pull;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvolio.xunleitv.R;

/**
 * A vertical layout holding a refreshable view and a pull header: pulling the view down from its
 * top (mode pullDownFromTop) or up from its bottom (pullUpFromBottom) past the header's height and
 * letting go calls the OnRefreshListener. onTouchEventFosimulate plays the same gesture from code.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener {
		void onRefresh();
	}

	public static final int MODE_PULL_DOWN_TO_REFRESH = 0x1;
	public static final int MODE_PULL_UP_TO_REFRESH = 0x2;

	/**
	 * The header's states: pulled but not yet far enough, pulled past the header height, and
	 * refreshing, when both touch handlers consume every event.
	 */
	private static final int STATE_PULL_TO_REFRESH = 0;
	private static final int STATE_RELEASE_TO_REFRESH = 1;
	private static final int STATE_REFRESHING = 2;

	/**
	 * Finger movement is divided by this before it scrolls the header, so the header moves half as
	 * far as the finger.
	 */
	private static final float FRICTION = 2.0f;

	protected T mRefreshableView;
	private View mHeader;
	private TextView mHeaderText;
	private ImageView mHeaderImage;
	private ProgressBar mHeaderProgress;
	private int mHeaderHeight;
	private int mMode = MODE_PULL_DOWN_TO_REFRESH;
	private int mState = STATE_PULL_TO_REFRESH;
	/**
	 * Pixels the finger must travel toward the header before the gesture counts as a pull.
	 */
	private int mTouchSlop;
	private float mInitialY;
	private boolean mIsBeingDragged;
	private OnRefreshListener mOnRefreshListener;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PullToRefresh);
		mMode = a.getInteger(R.styleable.PullToRefresh_mode1, MODE_PULL_DOWN_TO_REFRESH);

		mRefreshableView = createRefreshableView(context, attrs);
		mRefreshableView.setId(View.NO_ID);
		if (a.hasValue(R.styleable.PullToRefresh_adapterViewBackground)) {
			mRefreshableView.setBackgroundDrawable(a.getDrawable(R.styleable.PullToRefresh_adapterViewBackground));
		}

		mHeader = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		mHeaderText = (TextView) mHeader.findViewById(R.id.pull_to_refresh_text);
		mHeaderImage = (ImageView) mHeader.findViewById(R.id.pull_to_refresh_image);
		mHeaderProgress = (ProgressBar) mHeader.findViewById(R.id.pull_to_refresh_progress);
		if (a.hasValue(R.styleable.PullToRefresh_headerBackground)) {
			mHeader.setBackgroundDrawable(a.getDrawable(R.styleable.PullToRefresh_headerBackground));
		}
		if (a.hasValue(R.styleable.PullToRefresh_headerTextColor)) {
			mHeaderText.setTextColor(a.getColorStateList(R.styleable.PullToRefresh_headerTextColor));
		}
		a.recycle();

		boolean up = isPullUp();
		mHeaderImage.setImageResource(up ? R.drawable.pulltorefresh_up_arrow : R.drawable.pulltorefresh_down_arrow);
		// The header goes above the refreshable view for pull-down and below it for pull-up; the
		// view gets zero height and weight 1 so it fills the rest.
		if (!up) {
			addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
		if (up) {
			addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		resetHeader();
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	protected abstract boolean isReadyForPullDown();

	protected abstract boolean isReadyForPullUp();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	public boolean isRefreshing() {
		return mState == STATE_REFRESHING;
	}

	/**
	 * Only the pull-down bit matters: mode 1 or 3 pulls down, mode 2 or 0 pulls up.
	 */
	private boolean isPullUp() {
		return (mMode & MODE_PULL_DOWN_TO_REFRESH) == 0;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// the header hangs outside the visible area: the layout is padded by its height on the
		// header's side and pulling scrolls it in
		measureChild(mHeader, widthMeasureSpec, heightMeasureSpec);
		// The header is measured first so its height is known before the layout measures itself,
		// and the padding changes only when that height does. A 60 px header in pull-down mode
		// gives top padding -60, hiding it above the visible area; pull-up hides it below with
		// negative bottom padding.
		int h = mHeader.getMeasuredHeight();
		if (h != mHeaderHeight) {
			mHeaderHeight = h;
			if (isPullUp()) {
				setPadding(getPaddingLeft(), 0, getPaddingRight(), -mHeaderHeight);
			} else {
				setPadding(getPaddingLeft(), -mHeaderHeight, getPaddingRight(), 0);
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/** Scrolls the header into view by value pixels (0 hides it). */
	public void setHeaderScroll(int value) {
		// Pull-down needs a negative scroll to move the content down and reveal the header on top.
		// With a 60 px header, setHeaderScroll(60) becomes scrollTo(0, -60).
		scrollTo(0, isPullUp() ? value : -value);
	}

	/**
	 * Plays a pull from code: ACTION_MOVE shows the header in its refreshing state, ACTION_UP (or
	 * CANCEL) puts it back.
	 */
	public void onTouchEventFosimulate(int motionAction) {
		switch (motionAction) {
			case MotionEvent.ACTION_MOVE:
				setRefreshingInternal();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				resetHeader();
				setHeaderScroll(0);
				break;
		}
	}

	private void setRefreshingInternal() {
		mState = STATE_REFRESHING;
		mHeaderText.setText(R.string.pull_to_refresh_refreshing_label);
		mHeaderImage.setVisibility(View.INVISIBLE);
		mHeaderProgress.setVisibility(View.VISIBLE);
		setHeaderScroll(mHeaderHeight);
	}

	private void resetHeader() {
		// Restores the pull label and arrow but does not scroll; callers that also hide the header
		// call setHeaderScroll(0).
		mState = STATE_PULL_TO_REFRESH;
		mHeaderText.setText(R.string.pull_to_refresh_pull_label);
		mHeaderImage.setVisibility(View.VISIBLE);
		mHeaderProgress.setVisibility(View.GONE);
	}

	private boolean isReadyForPull() {
		return isPullUp() ? isReadyForPullUp() : isReadyForPullDown();
	}

	/** How far the finger has pulled in the header's direction. */
	private float pullDistance(MotionEvent event) {
		float dy = event.getY() - mInitialY;
		// Negated for pull-up so a finger moving up gives a positive distance, letting the slop
		// and scroll checks serve both sides.
		return isPullUp() ? -dy : dy;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// While refreshing, every event is taken from the child; the header leaves this state
		// through onTouchEventFosimulate's ACTION_UP or ACTION_CANCEL.
		if (mState == STATE_REFRESHING) {
			return true;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mInitialY = event.getY();
				mIsBeingDragged = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// Once the child is at its edge and the finger is past the slop, this returns true
				// and later events go to onTouchEvent.
				if (!mIsBeingDragged && isReadyForPull() && pullDistance(event) > mTouchSlop) {
					mIsBeingDragged = true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mIsBeingDragged = false;
				break;
		}
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mState == STATE_REFRESHING) {
			return true;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mInitialY = event.getY();
				// Reached when no child took the down event; the gesture is claimed only if the
				// child is already at its edge.
				return isReadyForPull();
			case MotionEvent.ACTION_MOVE:
				if (!mIsBeingDragged && isReadyForPull() && pullDistance(event) > mTouchSlop) {
					mIsBeingDragged = true;
				}
				if (mIsBeingDragged) {
					// Negative distances clamp to 0 so the header never scrolls the wrong way.
					// With a 60 px header, a 130 px pull scrolls 65 and shows the release label;
					// back to 100 px scrolls 50 and restores the pull label.
					int scroll = (int) Math.max(0, pullDistance(event) / FRICTION);
					setHeaderScroll(scroll);
					if (mState == STATE_PULL_TO_REFRESH && scroll >= mHeaderHeight) {
						mState = STATE_RELEASE_TO_REFRESH;
						mHeaderText.setText(R.string.pull_to_refresh_release_label);
					} else if (mState == STATE_RELEASE_TO_REFRESH && scroll < mHeaderHeight) {
						mState = STATE_PULL_TO_REFRESH;
						mHeaderText.setText(R.string.pull_to_refresh_pull_label);
					}
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mIsBeingDragged) {
					mIsBeingDragged = false;
					// Letting go past the header height shows the refreshing state with the full
					// header and calls the listener; letting go earlier hides the header again.
					if (mState == STATE_RELEASE_TO_REFRESH) {
						setRefreshingInternal();
						if (mOnRefreshListener != null) {
							mOnRefreshListener.onRefresh();
						}
					} else {
						setHeaderScroll(0);
					}
					return true;
				}
				break;
		}
		return false;
	}
}
