/*
 * A scrolling container driven by D-pad keys. Children are laid out left to right, or right of or
 * below a named sibling through custom layout attributes, and can be sized as weights out of
 * twelve. onKeyDown follows the focused child's next-focus ids, then onChildrenFocusChanged
 * scrolls the Scroller so the target is visible and slides a highlight ImageView from the old
 * focus rectangle to the new one. mNamedView maps child ids to views for relative placement;
 * onMeasure rebuilds it and onLayout fills it again. mCurFocusView remembers the last focused
 * child so that focus returns to it when the layout regains focus.
 */
package com.cyvolio.xunleitv.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.Scroller;
import android.widget.Toast;

import com.cyvolio.common.androidutil.HandlerUtil;
import com.cyvolio.xunleitv.R;

import java.util.HashMap;
import java.util.Map;

public class SubPageScrollLayout extends ViewGroup {
    public static final String TAG = "ScrollLayout";
    /**
     * Stored in LayoutParams when xl_right_of or xl_below_of is absent; 0 is not a valid resource
     * id, so it also means unset.
     */
    public static final int NO_VIEW_ID = 0;
    public static final int XL_RIGHT_OF = 0;
    public static final int XL_BELOW_OF = 1;
    public static final int TRANSLATE_ANIM_DURATION_TIME = 300; //移动动画时间间隔
    /**
     * Upper bound of the AT_MOST spec given to wrap_content children, so they can grow far past
     * the screen.
     */
    public static final int BIGGEST_MEASURE_SIZE = 32768;
    public static final int TOUCH_STATE_REST = 0;
    public static final int TOUCH_STATE_SCROLLING = 1;
    private Scroller mScroller;
    /**
     * Maps child id to child view; onLayout resolves xl_right_of and xl_below_of targets through
     * it, so a referenced sibling must carry that id.
     */
    private Map<Integer, View> mNamedView = new HashMap<Integer, View>();
    private int mChildrenWidth = 0;
    private int mScreenWidth;
    /**
     * The child last reached by key navigation or picked as the initial focus; it is restored on
     * focus gain and read by the delayed init message and by the animation end handler.
     */
    private View mCurFocusView;
    public static final int SCROLLER_INTERVAL_TIME = 300; // 时间间隔
    /**
     * Sent with a 500 ms delay, which gives the first child time to be laid out; getViewRect
     * returns null for a zero-size view, and showTranslateAnimation then does nothing.
     */
    private static final int MSG_INIT_FOCUS_BACKGROUND = 10;

    /**
     * For the init message it passes a null source rectangle, so showTranslateAnimation only adds
     * the highlight at the focused child's bounds and does not animate.
     */
    private HandlerUtil.MessageListener mListener = new HandlerUtil.MessageListener() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_INIT_FOCUS_BACKGROUND:
                    showTranslateAnimation(null, getViewRect(mCurFocusView));
                    break;
            }
        }
    };

    private HandlerUtil.StaticHandler mHandler = new HandlerUtil.StaticHandler(mListener);

    private boolean isScrollEnable = true;

    public boolean isScrollEnable() {
        return isScrollEnable;
    }

    public void setScrollEnable(boolean isScrollEnable) {
        this.isScrollEnable = isScrollEnable;
    }

    /**
     * The highlight overlay is created on the first showTranslateAnimation and added as the last
     * child. The running animation is kept so that it can be cancelled before a new one starts.
     */
    private TranslateAnimation mTranslateAnimation;
    private ImageView animationView;

    /**
     * Makes the group itself focusable so that focus can land on it; onFocusChanged then hands
     * focus down to a child.
     */
    public SubPageScrollLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mScroller = new Scroller(context);

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        wm.getDefaultDisplay().getMetrics(dm);
        mScreenWidth = dm.widthPixels;
        setChildrenDrawingCacheEnabled(true);
        setChildrenDrawnWithCacheEnabled(true);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setEnabled(true);
    }

    public SubPageScrollLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * according to the position of current layout scroll to the destination
     * postion
     */
    @Override
    public void computeScroll() {
        // Runs during drawing; while the Scroller is still running it jumps to the interpolated
        // offset and posts another redraw, and this repeats until the startScroll duration has
        // passed.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
    }

    /**
     * Measures each visible child independently. A weight w from xl_width_length or
     * xl_height_length gives an exact size of w twelfths of the height minus top and bottom
     * padding: weight 3 with 600 px gives 150 px. Without a weight, a fixed size or match_parent
     * is applied exactly, and wrap_content gets AT_MOST 32768. The group's own size comes from
     * super.onMeasure.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        int factWidth = height - getPaddingLeft() - getPaddingRight();
        int factHeight = height - getPaddingTop() - getPaddingBottom();
     // 此处widthMeasureSpec, heightMeasureSpec不是必须的, 因为该viewgroup大小确定不依赖parent的大小
        int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(factWidth, MeasureSpec.EXACTLY); 
        int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(factHeight, MeasureSpec.EXACTLY); 
        
        final int count = getChildCount();
        // Cleared on every pass so that ids of removed or gone children drop out; the containsKey
        // check keeps the first child when two share an id.
        mNamedView.clear();
        for (int i = 0; i < count; i++) {
        	int measuredWidth = 0; 
        	int measuredHeight = 0; 
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                int idChild = child.getId();// id也应该开放出去，供其他接口调用，比如findViewById之类的接口，
                if (idChild != View.NO_ID && !mNamedView.containsKey(idChild)) {
                    mNamedView.put(idChild, child);
                }
                LayoutParams params = (LayoutParams) child.getLayoutParams();
                // The default of -1, and also 0, fall through to the layout_width and
                // layout_height rules below.
                if(params.mViewWidth > 0) {
                	measuredWidth = 
                			MeasureSpec.makeMeasureSpec(params.mViewWidth * factHeight / LayoutParams.TOTEL_WEIGHT, MeasureSpec.EXACTLY);
                }
                if(params.mViewHeight > 0) {
                	measuredHeight = 
                			MeasureSpec.makeMeasureSpec(params.mViewHeight * factHeight / LayoutParams.TOTEL_WEIGHT, MeasureSpec.EXACTLY);
                }
                // A spec built with EXACTLY is never 0 because its mode bits are set, so 0 here
                // means that no weight was applied.
                if(measuredWidth == 0) {
                	boolean widthExactly = isModeExactly(params.width);
                	if(widthExactly) {
                		measuredWidth = getChildMeasureSpec(childWidthMeasureSpec, params.width);
                	} else {
                		measuredWidth = 
                    			MeasureSpec.makeMeasureSpec(BIGGEST_MEASURE_SIZE, MeasureSpec.AT_MOST);
                	}
                }
                if(measuredHeight == 0) {
                	boolean heightExactly = isModeExactly(params.height);
                	if(heightExactly) {
                		measuredHeight = getChildMeasureSpec(childHeightMeasureSpec, params.height);
                	} else {
                		measuredHeight = 
                    			MeasureSpec.makeMeasureSpec(BIGGEST_MEASURE_SIZE, MeasureSpec.AT_MOST);
                	}
                }
                
                child.measure(measuredWidth, measuredHeight);
            }
        }
        
        Log.d("onLayout", "onMeasure:measureWidth");
    }
    
    /**
     * Margin params plus four custom values: the ids of a sibling to sit right of or below, and
     * width and height weights out of TOTEL_WEIGHT. Only the AttributeSet constructor reads them;
     * the other constructors leave NO_VIEW_ID and -1.
     */
    class LayoutParams extends MarginLayoutParams {
    	/**
         * 此处的值注意跟values下的attrs.xml里面的对应属性的值
         */
        public static final int TOTEL_WEIGHT = 12; // 总的权值
        
		int mViewIDRightOf = NO_VIEW_ID;
        int mViewIDBelowOf = NO_VIEW_ID;
        int mViewWidth = -1;
        int mViewHeight = -1;
        
		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
            TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.SubPageScrollLayout);
            // Only attributes present in the XML are visited, so absent ones keep their field
            // defaults.
            final int N = a.getIndexCount();
            for (int i = 0; i < N; i++) {
                int attr = a.getIndex(i);
                // indices into the SubPageScrollLayout styleable
                switch (attr) {
                    case R.styleable.SubPageScrollLayout_xl_right_of:
                    	mViewIDRightOf = a.getResourceId(attr, NO_VIEW_ID);
                        break;
                    case R.styleable.SubPageScrollLayout_xl_below_of:
                        mViewIDBelowOf = a.getResourceId(attr, NO_VIEW_ID);
                        break;
                    case R.styleable.SubPageScrollLayout_xl_width_length:
                    	mViewWidth = a.getInt(attr, -1);
                        break;
                    case R.styleable.SubPageScrollLayout_xl_height_length:
                    	mViewHeight = a.getInt(attr, -1);
                        break;
                }
            }
            a.recycle();
		}
		
		public LayoutParams(MarginLayoutParams source) {
            super(source);
        }
		
		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}
		
		/**
         * Creates a new set of layout parameters with the specified width and
         * height.
         * @param width the layout size of this view
         * @param height the layout size of this view
         */
        public LayoutParams(int width, int height) {
            super(width, height);
        }
	}
	
	/**
	 * Every child inflated from XML gets this class, which onMeasure and onLayout cast to
	 * directly.
	 */
	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs); //要重写这个方法，英文说是默认返回了一个ViewGroup类型的LayoutParams
	}

    /**
     * the main process is :first get the view and its child views,allocate the
     * width and height according to the algorithm first ,second main procee
     * layout second
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are placed in index order, so a sibling named in xl_right_of or xl_below_of
        // must come earlier for its bounds to be final. A tagged child sits at its left and top
        // margins. Any other child starts at the running right edge, below its named sibling, or
        // to its right. Example: sibling A ends at right 400 with rightMargin 10, and a child with
        // leftMargin 20 and xl_right_of A gets left 430.
        int childLeft = getPaddingLeft();
        int childCount = getChildCount();
        // Registers ids here too, including gone children that onMeasure skipped, so relative
        // lookups still find them.
        for(int i = 0; i < childCount; i++) {
        	View child = getChildAt(i);
            int idChild = child.getId();// id也应该开放出去，供其他接口调用，比如findViewById之类的接口，
            if (idChild != View.NO_ID && !mNamedView.containsKey(idChild)) {
                mNamedView.put(idChild, child);
            }
        }
    	
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            int childTop = 0;
            if (child.getVisibility() != GONE) {
                int curChildLeft = childLeft;
                childTop = getPaddingTop();
                // showTranslateAnimation tags the highlight view, so it lands exactly at the
                // margins it was given.
                if(child.getTag() != null) {
                	curChildLeft = ((LayoutParams)child.getLayoutParams()).leftMargin;
                    childTop = ((LayoutParams)child.getLayoutParams()).topMargin;
                } else {
                    if(((LayoutParams)child.getLayoutParams()).mViewIDBelowOf != NO_VIEW_ID) {
                    	View topView = mNamedView.get(((LayoutParams)child.getLayoutParams()).mViewIDBelowOf);
                        childTop = topView.getBottom();
                        childTop += ((LayoutParams)topView.getLayoutParams()).bottomMargin;
                        childTop += ((LayoutParams)child.getLayoutParams()).topMargin;
                        // Below-of aligns this child's left edge with the sibling's left edge and
                        // ignores this child's leftMargin.
                        curChildLeft = mNamedView.get(((LayoutParams)child.getLayoutParams()).mViewIDBelowOf).getLeft();
                    }
                    // Applied after below-of, so when both are set the horizontal position comes
                    // from right-of and the vertical position from below-of.
                    if(((LayoutParams)child.getLayoutParams()).mViewIDRightOf != NO_VIEW_ID) {
                    	View leftView = mNamedView.get(((LayoutParams)child.getLayoutParams()).mViewIDRightOf);
                        curChildLeft = leftView.getRight();
                        curChildLeft += ((LayoutParams)leftView.getLayoutParams()).rightMargin;
                        curChildLeft += ((LayoutParams)child.getLayoutParams()).leftMargin;
                    }
                }
                Log.d("onLayout", "measureWidth" + child.getMeasuredWidth());
                child.layout(curChildLeft, childTop, curChildLeft 
                		+ child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
                // Tracks the furthest right edge so far, so an unanchored child follows the
                // earlier child that reaches furthest right, with no gap added.
                childLeft = Math.max(child.getRight(), childLeft);
            }
        }

    }
    
    /**
     * True for a fixed size (>= 0) or MATCH_PARENT, which leaves WRAP_CONTENT (-2) as the false
     * case.
     */
    private boolean isModeExactly(int childRule) {
    	if(childRule >= 0 || childRule == LayoutParams.MATCH_PARENT) {
    		return true;
    	}
    	return false;
    }
    
    /**
     * Turns a layout_width or layout_height rule into a spec: a fixed size becomes EXACTLY that
     * size, and MATCH_PARENT reuses the spec the caller built. onMeasure calls it only when
     * isModeExactly is true, so it never takes the 0 branch from there.
     */
    private int getChildMeasureSpec(int spec, int childRule) {
    	int measureSpec;
    	if(childRule >= 0) {
    		measureSpec = MeasureSpec.makeMeasureSpec(childRule, MeasureSpec.EXACTLY);
    	} else if (childRule == LayoutParams.MATCH_PARENT) {
    		measureSpec = spec;
    	} else {
    		measureSpec = 0;
    	}
    	return measureSpec;
    }

    /**
     * Arrow keys on ACTION_DOWN follow the focused child's nextFocus*Id, look the target up
     * anywhere under this layout, move focus and scroll through onChildrenFocusChanged, and
     * consume the event. With no id for that direction, or no view found, the key goes to the
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Toast.makeText(getContext(), "SubPageKeyEvent keycode=" + keyCode,
                Toast.LENGTH_SHORT);
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_UP) {
            View curFocusView = getFocusedChild();
            if (curFocusView != null) {
                curFocusView.performClick();
                return true;
            } else {
                Toast.makeText(getContext(), "curFocusView is empty",
                        Toast.LENGTH_SHORT).show();
            }
        }
        View curFocusView = getFocusedChild();
        View nextFocusView = null;
        // isEventAvailable lets only ACTION_DOWN through, so each press moves focus once.
        if (curFocusView != null && isEventAvailable(event)) {
            int nextFocusViewID = View.NO_ID;
            switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                nextFocusViewID = curFocusView.getNextFocusUpId();
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                nextFocusViewID = curFocusView.getNextFocusDownId();
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                nextFocusViewID = curFocusView.getNextFocusLeftId();
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                nextFocusViewID = curFocusView.getNextFocusRightId();
                break;
            default:
                break;
            }
            // View.NO_ID (-1) means the layout set no explicit neighbour for that direction.
            if (nextFocusViewID != View.NO_ID) {
                nextFocusView = this.findViewById(nextFocusViewID);
                if (nextFocusView != null) {
                    nextFocusView.requestFocus();
                    onChildrenFocusChanged(curFocusView, nextFocusView);
                    return true;
                } else {
                    Toast.makeText(getContext(), "nextFocusView is empty",
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    };

    private boolean isEventAvailable(KeyEvent event) {
        boolean backFlag = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            backFlag = true;
        }
        return backFlag;
    }

    /**
     * Computes a horizontal scroll delta that brings the target into view with a 50 px margin,
     * then slides the highlight. Example: scrollX 1000, width 1280 and target right 2400 give delX
     * = 2400 − 1000 − 1280 + 50 = 170. A target left of 900 gives 900 − 1000 − 50 = −150, and
     * Math.max keeps that at no less than −1000, so scrollX never goes below 0. A zero-size target
     * skips the scroll and the animation.
     */
    public void onChildrenFocusChanged(View curFocusView, View nextFocusView) {
        Rect curFocusRect = getViewRect(curFocusView);
        Rect nextFocusRect = getViewRect(nextFocusView);
        if (nextFocusRect != null) {
            int delX = 0;
            if (nextFocusRect.left < getScrollX()) {
                delX = nextFocusRect.left - getScrollX() - 50;
                delX = Math.max(-getScrollX(), delX);
            } else if (nextFocusRect.right > getScrollX() + getMeasuredWidth()) {
                delX = nextFocusRect.right - getScrollX() - getMeasuredWidth() + 50;
                // Scrolls until the target's right edge sits 50 pixels inside the view, capped by
                // the last item's right edge (the highlight view added at the end is skipped).
                View last = getChildAt(getChildCount() - 1);
                delX = Math.min((last == animationView ? getChildAt(getChildCount() - 2) : last).getRight(), delX);
            }
            // Starts even when delX is 0, in which case the scroll position does not change.
            mScroller.startScroll(getScrollX(), 0, delX, 0, SCROLLER_INTERVAL_TIME);
            invalidate();
            showTranslateAnimation(curFocusRect, nextFocusRect);
        }
        // Recorded even when the target has no size yet, so a later focus gain and the animation
        // end handler use the new child.
        mCurFocusView = nextFocusView;
    }

    /**
     * Returns the view's bounds relative to its own parent, before scrolling, or null for a null
     * view or one with zero width or height; callers take null to mean there is nothing to show.
     */
    private Rect getViewRect(View curFocusView) {
        Rect backRect = null;
        if (curFocusView != null && curFocusView.getWidth() != 0
                && curFocusView.getHeight() != 0) {
            backRect = new Rect(curFocusView.getLeft(), curFocusView.getTop(),
                    curFocusView.getRight(), curFocusView.getBottom());
        }
        return backRect;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction,
            Rect previouslyFocusedRect) {
        // Only on gaining focus: hands focus to the remembered child, or on first use to child 0,
        // so that D-pad entry lands on a child rather than on the container.
        if (gainFocus) {
            if (mCurFocusView != null) {
                mCurFocusView.requestFocus();
            } else {
               setInitFocusView();
            }
        }
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    /**
     * 首次加载时，第一个mCurFocusView
     */
    private void setInitFocusView() {
        // With no children nothing happens and mCurFocusView stays null, so the next focus gain
        // tries again.
        if (getChildCount() > 0) {
            mCurFocusView = getChildAt(0);
            mCurFocusView.requestFocus();
            mHandler.sendEmptyMessageDelayed(MSG_INIT_FOCUS_BACKGROUND, 500);
        }
    }

    /**
     * The first call adds the tagged highlight, sized and placed at toRect through its margins,
     * and returns. Later calls clear the margins, then, when fromRect is non-empty and differs
     * from toRect, replace any running slide with a 300 ms TranslateAnimation. Example: from
     * (0,0,200,100) to (220,0,420,100) gives toX = (0 − 200 + 220 + 420) / 2 = 220, centring the
     * source width on the target's centre.
     */
    @SuppressLint("NewApi")
    public void showTranslateAnimation(Rect fromRect, Rect toRect) {
        // 动画只是取自焦点变化的view。第一次 from 为null，也展示动画
        if (toRect == null || toRect.width() == 0) {
            return;
        }
        Log.d("anim", "showTranslateAnimation");
        if (animationView == null) {
            animationView = new ImageView(getContext());
            animationView.setTag(TAG); // placed by its margins in onLayout
            animationView.setBackgroundResource(R.drawable.animation_icon);
            LayoutParams lp = new LayoutParams(toRect.width(), toRect.height());
            lp.leftMargin = toRect.left;
            lp.topMargin = toRect.top;
            addView(animationView, lp);
            requestLayout();
        } else {
            LayoutParams lp = (LayoutParams)animationView.getLayoutParams();
            // when scrollLayout add a animationView,left & top already set.
            if(lp.leftMargin != 0 || lp.topMargin != 0) {
                // With the margins cleared, the next layout puts the view at 0,0, so the
                // animation's deltas taken from fromRect and toRect act as absolute positions.
                animationView.setLayoutParams(new LayoutParams(lp.width,lp.height));
            }
            if (fromRect == null || fromRect.width() == 0) {
                return;
            }
            Log.d("anim", "show anima from left:" + fromRect.left + " top:" + fromRect.top + " right:"
                    + fromRect.right +" bottom:" + fromRect.bottom);
            Log.d("anim", "show anima to left:" + toRect.left + " top:" + toRect.top + " right:"
                    + toRect.right  +" bottom:" + toRect.bottom);
            if (!fromRect.equals(toRect)) {
                if (mTranslateAnimation != null && !mTranslateAnimation.hasEnded()) {
                    mTranslateAnimation.cancel();
                }
                mTranslateAnimation = new TranslateAnimation(fromRect.left,
                        (fromRect.left - fromRect.right + toRect.left + toRect.right) / 2, fromRect.top,
                        (fromRect.top - fromRect.bottom + toRect.top + toRect.bottom)/2);
                mTranslateAnimation.setDuration(TRANSLATE_ANIM_DURATION_TIME);
                // Keeps the highlight drawn at its end position, while its real bounds stay at the
                // layout origin.
                mTranslateAnimation.setFillAfter(true);
                mTranslateAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    // The slide keeps the source width and height, so on completion the view is
                    // resized to the current focus child's size.
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        Rect toRect = getViewRect(mCurFocusView);
                        animationView.setRight(animationView.getLeft() + toRect.width());
                        animationView.setBottom(animationView.getTop() + toRect.height());
                    }
                });
                animationView.startAnimation(mTranslateAnimation);
            }
        }
    }
}
