/*
 * Provides a FrameLayout for D-pad use that places its children by relative ids read from XML and
 * scrolls horizontally to keep the focused child in view. onKeyDown finds the next child by focus
 * search from mCurFocusView and passes both views to onChildrenFocusChanged. That method starts a
 * Scroller scroll, which computeScroll applies frame by frame. It also moves a highlight image
 * with a translate animation and scales focus overlays. The two overlay HomepageItems are created
 * through a handler message when the layout gains focus with no current child, and they are used
 * in turn. Overlays and the highlight image carry a tag, so onLayout places them only by their
 * margins.
 */
package com.cyvolio.xunleitv.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Scroller;
import android.widget.Toast;

import com.cyvolio.common.androidutil.DipPixelUtil;
import com.cyvolio.common.androidutil.HandlerUtil;
import com.cyvolio.common.log.XLLog;
import com.cyvolio.xunleitv.R;

import java.util.HashMap;
import java.util.Map;

@SuppressLint({ "NewApi", "NewApi" })
public class FrameScrollLayout extends FrameLayout{
    public static final int BIGGEST_MEASURE_SIZE = 1 << 15;
    public static final String TAG = "FrameScrollLayout";
    // Codes handled by mListener. Code 10 creates the overlays and scales up the current child.
    // Code 11 collapses the overlay that has just shrunk.
    private static final int MSG_INIT_FOCUS_BACKGROUND = 10;
    private static final int MSG_REMOVE_ANIM = 11;
    // 动画视图的tag标记，布局时按自身边距定位
    public final static int FLAG_ANIM = 999;
    // 没有相对视图id
    public static final int NO_VIEW_ID = 0;
    public static final int XL_RIGHT_OF = 0;
    public static final int XL_BELOW_OF = 1;
    // The 300 ms value sets the scroll length and the scale animation length. It is also the delay
    // before a shrunk overlay is removed.
    public static final int SCROLLER_INTERVAL_TIME = 300;
    public static final int TRANSLATE_ANIM_DURATION_TIME = 300;
    private TranslateAnimation mTranslateAnimation;
    private ImageView mTranslateImage;
    // Two overlays used in turn. curScaleAnim holds the index of the one currently scaled up, and
    // -1 means none has been used yet.
    private HomepageItem[] animationView = new HomepageItem[2];
    private int curScaleAnim = -1;
    private static final float scaleRate = 1.2f;
    // Maps view ids to children and is filled in onLayout. An id is added only once, so the first
    // child found with that id is kept. Entries are never removed.
    private Map<Integer, View> mNamedView = new HashMap<Integer, View>();
    private Scroller mScroller;
    private HandlerUtil.MessageListener mListener = new HandlerUtil.MessageListener() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_INIT_FOCUS_BACKGROUND:
                    initAnimation();
                    showScaleAnim(null, mCurFocusView);
                    break;
                case MSG_REMOVE_ANIM:
                    removeDecreaseAnim();
                    break;
                default:
                    break;
            }
        }
    };
    private HandlerUtil.StaticHandler mHandler = new HandlerUtil.StaticHandler(mListener);
    private boolean isScrollEnable = true;
    // The child this layout treats as focused. onKeyDown searches from it, and
    // onChildrenFocusChanged replaces it only when the target has a nonzero size.
    private View mCurFocusView;
    public boolean isScrollEnable(){
    	return isScrollEnable;
    }
    public void setScrollEnable(boolean isScrollEnable){
    	this.isScrollEnable = isScrollEnable;
    }

    public FrameScrollLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    // The Scroller drives smooth horizontal scrolling. Making the layout focusable lets it receive
    // focus itself, and onFocusChanged then hands that focus back to a child.
    public FrameScrollLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mScroller = new Scroller(context);
        setChildrenDrawingCacheEnabled(true);
        setChildrenDrawnWithCacheEnabled(true);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setEnabled(true);
    }

    @Override
    public void computeScroll() {
        // While the Scroller is running, each frame applies its position and posts another
        // invalidate. The scroll keeps going until computeScrollOffset returns false.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
    }

    // Adds two HomepageItem overlays with 0x0 params, tagged so onLayout places them by margin.
    // Each call adds two more views, and the array keeps only the newest pair.
    private void initAnimation() {
        int count = animationView.length;
        for (int i = 0; i < count; i++) {
            animationView[i] = new HomepageItem(getContext());
            animationView[i].setTag(FLAG_ANIM);
            LayoutParams params = new LayoutParams(0, 0);
            addView(animationView[i], params);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // 先记录带id的子视图，再按相对视图id和边距依次摆放子视图；带tag的动画视图只按自身边距摆放
        int childLeft = this.getPaddingLeft();
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            int ViewID = child.getId();
            if (ViewID != View.NO_ID && !mNamedView.containsKey(ViewID)) {
                mNamedView.put(ViewID, child);
            }
        }
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            LayoutParams childParams = (LayoutParams) child.getLayoutParams();
            if (child.getVisibility() != View.GONE) {
                int curChildLeft = childLeft;
                int curChildTop = getPaddingTop();
                // Every untagged child starts 50 dp below the top padding, unless a below-of tie
                // replaces its top.
                curChildTop+= DipPixelUtil.dip2px(getContext(), 50);
                if (child.getTag() == null) {
                	
                    // The top becomes anchor bottom + anchor bottomMargin + own topMargin, and the
                    // left becomes anchor left + own leftMargin. Example: anchor bottom 200,
                    // bottomMargin 10, topMargin 5 gives a top of 215. The anchor's bounds are
                    // read as last laid out, so only an anchor earlier in child order gives values
                    // from this same pass.
                    if (((LayoutParams) child.getLayoutParams()).mViewIDBelowOf != NO_VIEW_ID) {
                        View flagView = mNamedView.get(childParams.mViewIDBelowOf);
                        curChildTop = flagView.getBottom();
                        curChildTop += ((LayoutParams) flagView.getLayoutParams()).bottomMargin;
                        curChildTop += childParams.topMargin;
                        curChildLeft = flagView.getLeft();
                        curChildLeft += childParams.leftMargin;
                    } else {
                        curChildTop += childParams.topMargin;
                    }
                    // A right-of tie replaces the left computed from the below-of tie, so with
                    // both, the top comes from below-of and the left from right-of. A below-of
                    // tie alone has its left margin already.
                    if (((LayoutParams) child.getLayoutParams()).mViewIDRightOf != NO_VIEW_ID) {
                        // Example: anchor right 300, anchor rightMargin 20, own leftMargin 10
                        // gives a left of 330.
                        View flagView = mNamedView.get(childParams.mViewIDRightOf);
                        curChildLeft = flagView.getRight();
                        curChildLeft += ((LayoutParams) flagView.getLayoutParams()).rightMargin;
                        curChildLeft += childParams.leftMargin;
                    } else if (childParams.mViewIDBelowOf == NO_VIEW_ID) {
                        curChildLeft += childParams.leftMargin;
                    }
                } else {
                    // Any child with a non-null tag is placed at its raw margins in this layout's
                    // coordinates, with no padding and no 50 dp offset.
                    curChildLeft = childParams.leftMargin;
                    curChildTop = childParams.topMargin;
                }
                Log.d("onLayout", "measureWidth" + child.getMeasuredWidth());
                child.layout(curChildLeft, curChildTop, curChildLeft + child.getMeasuredWidth(), curChildTop
                        + child.getMeasuredHeight());
                // Taking the maximum means a child pulled left by a tie never moves the next
                // untied position back.
                childLeft = Math.max(child.getRight() + childParams.rightMargin, childLeft);

            }
        }
    }

    // Returns true for a fixed size (0 or more) or MATCH_PARENT, and false for WRAP_CONTENT or any
    // other negative value.
    private boolean isModeExactly(int size) {
        if (size >= 0 || size == LayoutParams.MATCH_PARENT) {
            return true;
        } else {
            return false;
        }
    }

    // A non-negative size is passed to makeMeasureSpec with EXACTLY. MATCH_PARENT returns the
    // parent spec unchanged, and any other value returns 0.
    private int getChildMeasureSpec(int parentMeasureSpec, int childParam) {
        int childSpec = 0;
        if (childParam >= 0) {
            childSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.EXACTLY, childParam);
        } else if (childParam == LayoutParams.MATCH_PARENT) {
            childSpec = parentMeasureSpec;
        }
        return childSpec;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	XLLog.log("focus", "keyCode:"+keyCode+" | event: "+event.getAction());
        Toast.makeText(getContext(), "SubPageKeyEvent keycode=" + keyCode, Toast.LENGTH_SHORT);
        // The centre key acts on key-up. It clicks the child that actually holds focus
        // (getFocusedChild, not mCurFocusView) and consumes the event. With no focused child, it
        // shows a toast and falls through to the arrow handling and super.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER   && event.getAction() == KeyEvent.ACTION_UP) {
        	View curFocusView = getFocusedChild();
        	if(curFocusView != null){
        		curFocusView.performClick();
        		return true;
        	}else{
        		Toast.makeText(getContext(), "curFocusView is empty", Toast.LENGTH_SHORT).show();
        	}
        }
        boolean backFlag = false;
        View curFocusView = mCurFocusView;
        View nextFocusView = null;
        // Arrow keys act only on ACTION_DOWN and only when a current child is set. The framework
        // focus finder searches from mCurFocusView in the key's direction.
        if (curFocusView != null && isEventAvailable(event)) {

            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    nextFocusView = curFocusView.focusSearch(View.FOCUS_UP);
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    nextFocusView = curFocusView.focusSearch(View.FOCUS_DOWN);
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    nextFocusView = curFocusView.focusSearch(View.FOCUS_LEFT);
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    nextFocusView = curFocusView.focusSearch(View.FOCUS_RIGHT);
                    break;
                default:
                    break;
            }
            if (nextFocusView != null) {
            	// Only a direct child of this layout is accepted: focus moves, the scroll and
            	// animations update, and the event is consumed. Any other result shrinks the
            	// current highlight, keeps mCurFocusView, shows a toast, and passes the key to
            	// super.
            	if(indexOfChild(nextFocusView) != -1){
            		nextFocusView.requestFocus();
            		onChildrenFocusChanged(curFocusView, nextFocusView);
            		return true;
            	}
            	onChildrenFocusChanged(curFocusView, null);
            	Toast.makeText(getContext(), "nextFocusView is empty", Toast.LENGTH_SHORT).show();
            }
        
        }
        // Reached for other keys, key-ups, and moves that were not accepted. Whatever super
        // returns is returned.
        backFlag = super.onKeyDown(keyCode, event);
        return backFlag;
    }

    private boolean isEventAvailable(KeyEvent event) {
        boolean backFlag = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            backFlag = true;
        }
        return backFlag;
    }
    
    @Override
    public FrameScrollLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new FrameScrollLayout.LayoutParams(getContext(), attrs);
    }

    // Each field holds a resource id, and NO_VIEW_ID (0) means there is no tie in that direction.
    static class LayoutParams extends FrameLayout.LayoutParams {
        int mViewIDRightOf = NO_VIEW_ID;
        int mViewIDBelowOf = NO_VIEW_ID;

        public LayoutParams(int w, int h) {
            super(w, h);
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            TypedArray typedArray = c.obtainStyledAttributes(attrs, R.styleable.SubPageScrollLayout);
            // Only attributes actually present are visited, so any missing tie keeps NO_VIEW_ID.
            int N = typedArray.getIndexCount();
            for (int i = 0; i < N; i++) {
                int attr = typedArray.getIndex(i);
                switch (attr) {
                    // 右侧相对视图id
                    case R.styleable.SubPageScrollLayout_xl_right_of:
                        mViewIDRightOf = typedArray.getResourceId(attr, NO_VIEW_ID);
                        break;
                    // 下方相对视图id
                    case R.styleable.SubPageScrollLayout_xl_below_of:
                        mViewIDBelowOf = typedArray.getResourceId(attr, NO_VIEW_ID);
                        break;
                    default:
                        break;
                }
            }
            typedArray.recycle();
        }

        /**
         * The anchor ids are not copied from the source, so both stay NO_VIEW_ID.
         */
        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
        }

    }

    /**
     * 根据焦点范围移动布局
     * 
     * @param curFocusView
     * @param nextFocusView
     */
    public void onChildrenFocusChanged(View curFocusView, View nextFocusView) {
        // A null or zero-size view gives a null rect. With no next rect there is no scroll or
        // translate; the current view only shrinks.
        Rect curFocusRect = getViewRect(curFocusView);
        Rect nextFocusRect = getViewRect(nextFocusView);
        if (nextFocusRect != null) {
            int delX = 0;
            // Scrolls left so the target's left edge sits 50 px inside the view, never past scroll
            // 0. Example: scrollX 300 and left 200 give -150, so the scroll ends at 150. With
            // scrollX 30 and left 0, -80 is clamped to -30.
            if (nextFocusRect.left < getScrollX()) {
                delX = nextFocusRect.left - getScrollX() - 50;
                delX = Math.max(-getScrollX(), delX);
            } else if (nextFocusRect.right > getScrollX() + getMeasuredWidth()) {
                // Scrolls right so the target's right edge sits 50 px inside the view. Example:
                // scrollX 0, width 1000 and right 1100 give 150. The cap then compares this change
                // with the last item's right edge, so a last edge of 1200 leaves 150 unchanged.
                delX = (nextFocusRect.right - getScrollX() - getMeasuredWidth()) + 50;
                // capped by the last laid-out item; the tagged overlays added at the end are skipped
                int last = getChildCount() - 1;
                while (last > 0 && getChildAt(last).getTag() != null) last--;
                delX = Math.min(getChildAt(last).getRight(), delX);
            }
            // The scroll starts even when delX is 0, and the vertical position never changes.
            mScroller.startScroll(getScrollX(), 0, delX, 0, SCROLLER_INTERVAL_TIME);
            invalidate();
            showTranslateAnimation(curFocusRect, nextFocusRect);
            showScaleAnim(curFocusView, nextFocusView);
            mCurFocusView = nextFocusView;
        }else{
        	showScaleAnim(curFocusView, null);
        }

    }

    // Returns bounds in this layout's content coordinates, before scroll. It returns null when the
    // view has zero width or height, as before its first layout.
    private Rect getViewRect(View focusView) {
        Rect backRect = null;
        if (focusView != null && focusView.getWidth() != 0 && focusView.getHeight() != 0) {
            backRect = new Rect(focusView.getLeft(), focusView.getTop(), focusView.getRight(), focusView.getBottom());
        }
        return backRect;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        XLLog.log(TAG, "onFocusChanged :" + gainFocus);
        // On gaining focus, the remembered child gets focus back. With a null from-view, no
        // translate runs and only the scale-up plays. With no remembered child, the first child is
        // chosen. Losing focus shrinks the highlight but keeps mCurFocusView, so regaining focus
        // returns to it.
        if (gainFocus) {
            if(mCurFocusView != null){
            	 mCurFocusView.requestFocus();
                 onChildrenFocusChanged(null, mCurFocusView);
            }else{
            	setInitFocusView();
            }   
        } else {
        	onChildrenFocusChanged(mCurFocusView, null);
        }
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

	private void setInitFocusView() {
		if (getChildCount() > 0) {
			 // Index 0 is a real child, because overlays are always appended at the end. The
			 // delay-0 message postpones overlay creation and scale-up until after the current
			 // focus change finishes.
			 mCurFocusView = getChildAt(0);
			mCurFocusView.requestFocus();
			mHandler.sendEmptyMessageDelayed(MSG_INIT_FOCUS_BACKGROUND, 0);
		}
	}

    /**
     * 外接调用 展示焦点移动动画
     * 
     * @param from
     *            移动前的位置
     * @param to
     *            移动后的位置
     */
    public void showTranslateAnimation(Rect from, Rect to) {
        // Runs only when both rects have a nonzero width. On the first run, the highlight is
        // created at the target through its margins and no animation plays.
        if (from == null || from.width() == 0 || to == null || to.width() == 0) {
            return;
        }
        Log.d("anim", "showTranslateAnimation");
        if (mTranslateImage == null) {
            mTranslateImage = new ImageView(getContext());
            mTranslateImage.setTag(FLAG_ANIM);
            mTranslateImage.setBackgroundResource(R.drawable.defaultimage_appdetail);
            LayoutParams layoutParams = new LayoutParams(to.width(), to.height());
            layoutParams.leftMargin = to.left;
            layoutParams.topMargin = to.top;
            addView(mTranslateImage, layoutParams);
            requestLayout();
        } else {
            LayoutParams params = (LayoutParams) mTranslateImage.getLayoutParams();
            // Margins are reset to 0 with width and height kept. The image then sits at the
            // origin, so the translate's absolute values act as layout coordinates.
            if (params.leftMargin != 0 || params.topMargin != 0) {
                mTranslateImage.setLayoutParams(new LayoutParams(params.width, params.height));
            }
            if (from == null || from.width() == 0) {
                return;
            }
            Log.d("anim", "show anima from left:" + from.left + " top:" + from.top + " right:" + from.right
                    + " bottom:" + from.bottom);
            Log.d("anim", "show anima to left:" + to.left + " top:" + to.top + " right:" + to.right + " bottom:"
                    + to.bottom);
            if (!from.equals(to)) {
                // A running translate is cancelled so two animations never drive the image at
                // once.
                if (mTranslateAnimation != null && !mTranslateAnimation.hasEnded()) {
                    mTranslateAnimation.cancel();
                }
                // The X end value (from.left - from.right + to.left + to.right) / 2 centres the
                // highlight (old width) on the new focus. Example: from 0..100, to 200..300 gives 200.
                mTranslateAnimation = new TranslateAnimation(
                        from.left, (from.left - from.right + to.left + to.right) / 2, from.top, (from.top
                                - from.bottom + to.top + to.bottom) / 2);
                mTranslateAnimation.setDuration(TRANSLATE_ANIM_DURATION_TIME);
                // fillAfter keeps the image at the end position after the animation finishes.
                mTranslateAnimation.setFillAfter(true);
                mTranslateAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        // The translate moves the image at its old size. When it ends, the image
                        // is resized to whichever view is mCurFocusView at that moment.
                        Rect lastFocusRect = getViewRect(mCurFocusView);
                        mTranslateImage.setRight(mTranslateImage.getLeft() + lastFocusRect.width());
                        mTranslateImage.setBottom(mTranslateImage.getTop() + lastFocusRect.height());
                    }
                });
                mTranslateImage.startAnimation(mTranslateAnimation);
            }
        }
    }

    // The running scale animations are kept so the next call can cancel them.
    private ScaleAnimation increaseAnim = null;
    private ScaleAnimation decreaseAnim = null;

    // Shrinks the overlay showing decreaseView and grows the other overlay as a copy of
    // increaseView. Both views are cast to HomepageItem, so they must be instances of it.
    private void showScaleAnim(
            View decreaseView, View increaseView) {
    
       // A pending removal is done at once, so the overlay that shrank last collapses before its
       // slot is reused.
       if(mHandler.hasMessages(MSG_REMOVE_ANIM)){
    	    mHandler.removeMessages(MSG_REMOVE_ANIM);
    	    removeDecreaseAnim();
       }   
        if(decreaseView != null){
       	    // Shrinking needs an overlay in use whose text matches decreaseView's text. Without a
       	    // match, the method returns without growing anything and leaves curScaleAnim
       	    // unchanged.
       	    if((curScaleAnim == 0 || curScaleAnim == 1) && ((HomepageItem)decreaseView).getText().equals(animationView[curScaleAnim].getText())){
       	    	HomepageItem decreaseHomepageItem = animationView[curScaleAnim];
                 decreaseHomepageItem.clearAnimation();
         
                 if (decreaseAnim != null) {
              	   decreaseAnim.cancel();
              	   decreaseAnim = null;
                 }
                 // Scales from 1.2 back to 1.0 around the centre of decreaseView's measured size.
                 // The removal message fires after the same 300 ms, so the overlay collapses when
                 // the animation ends.
                 decreaseAnim = new ScaleAnimation(
                        scaleRate, 1.0f, scaleRate, 1.0f, decreaseView.getMeasuredWidth() / 2, decreaseView.getMeasuredHeight() / 2);
                 decreaseAnim.setFillAfter(true);
                 decreaseAnim.setDuration(SCROLLER_INTERVAL_TIME);
                 mHandler.sendEmptyMessageDelayed(MSG_REMOVE_ANIM, SCROLLER_INTERVAL_TIME);
                 decreaseHomepageItem.startAnimation(decreaseAnim);
          } else{
               return ;
          }
       }           

        // Uses the other slot: -1 goes to 0, 0 to 1, and 1 to 0.
        int index = (curScaleAnim + 1) % 2;

        if (increaseView != null) {
            animationView[index].clearAnimation();
            animationView[index].setHomepageItem((HomepageItem)increaseView);
       
            if (increaseAnim != null) {
         	    increaseAnim.cancel();
         	    increaseAnim = null;
            }
            increaseAnim = new ScaleAnimation(
               1.0f, scaleRate, 1.0f, scaleRate, increaseView.getMeasuredWidth() / 2, increaseView.getMeasuredHeight() / 2);
            increaseAnim.setFillAfter(true);
            increaseAnim.setDuration(SCROLLER_INTERVAL_TIME);
            animationView[index].startAnimation(increaseAnim);
            

        } 
        // The index advances even when increaseView is null, so removeDecreaseAnim's (index + 1) %
        // 2 targets the slot that just shrank. Example: with curScaleAnim 0, slot 0 shrinks and
        // curScaleAnim becomes 1. After 300 ms, (1 + 1) % 2 = 0 collapses slot 0.
        curScaleAnim =  index;
    }
    
    private void removeDecreaseAnim() {
    	// Collapses the slot curScaleAnim does not point to. It gets 0x0 params with zero margins,
    	// and a new layout applies the change.
    	int index = (curScaleAnim + 1) % 2;
    	animationView[index].setLayoutParams(new LayoutParams(0, 0));
        requestLayout();
    }
}
