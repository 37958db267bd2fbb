/*
 * Makes a horizontally scrolling row of focusable items for a TV remote and draws a zoom effect on
 * the focused item. When a direction key goes down, onKeyDown looks up the child's explicit
 * next-focus id and calls onChildrenFocusChanged before the normal focus move. That method scrolls
 * the row so the target is on screen, then showScaleAnim zooms the target. The zoom is drawn by
 * two HomepageItem overlays added to the Activity's content view. The two overlays take turns: one
 * shrinks back while the other grows, and curScaleAnim records which one is enlarged. A delayed
 * message later collapses the overlay that shrank.
 */
package com.cyvolio.xunleitv.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.Toast;

import com.cyvolio.common.androidutil.HandlerUtil;
import com.cyvolio.common.log.XLLog;

public class TVRelativeLayout extends RelativeLayout{

	public static final String TAG = "TVRelativeLayout";
	private Scroller mScroller;
	
	public static final int SCROLLER_INTERVAL_TIME = 300;
	public static final int TRANSLATE_ANIM_DURATION_TIME = 300;
	private View mCurFocusView;
	
	//////////////////////////////////各子view抽出来作为动画层/////////////////////////////
	private static final int MSG_INIT_FOCUS_BACKGROUND = 10;
	/**
	 * Collapses the overlay that last shrank, once its shrink animation has had time to finish.
	 */
	private static final int MSG_REMOVE_ANIM_VIEW = 11;
	private static final long ANIM_DELAY_TIME = 300;
	private static final float scaleRate = 1.2f;
	/**
	 * Two overlays used in turn, so a shrink and a grow can run at the same time.
	 */
	private HomepageItem[] animationView = new HomepageItem[2];
	/**
	 * Starts at -1, so the first grow uses index (-1 + 1) % 2 = 0; after that the index goes 1, 0,
	 * 1.
	 */
	private int curScaleAnim = -1;//表示放大的animationView
	/**
	 * Tag set on each overlay view.
	 */
	public static final int FLAG_ANIM = 999;
	
	private HandlerUtil.MessageListener mListener = new HandlerUtil.MessageListener() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case MSG_INIT_FOCUS_BACKGROUND:
				initAnimation();
				showScaleAnim(null, mCurFocusView);
				break;
			case MSG_REMOVE_ANIM_VIEW:
				// At this point curScaleAnim is the enlarged overlay, so the other index is the
				// one that just shrank. Example: focus moves from an item shown on overlay 0 to
				// one on overlay 1, so curScaleAnim is 1, and 300 ms later overlay 0 is set to
				// 0x0.
				int preScaleAnim = (curScaleAnim + 1) % 2;
				animationView[preScaleAnim].setLayoutParams(new FrameLayout.LayoutParams(0, 0));
				requestLayout();
				break;
			}
		}
	};
	private HandlerUtil.StaticHandler mHandler = new HandlerUtil.StaticHandler(mListener);
	
	private ScaleAnimation increaseAnim = null;
	private ScaleAnimation decreaseAnim = null;
	
	public TVRelativeLayout(Context context) {
		super(context);
		init();
	}
	
	public TVRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init(){
		mScroller = new Scroller(getContext());
		setChildrenDrawingCacheEnabled(true);
		setChildrenDrawnWithCacheEnabled(true);
		// Lets the layout itself take focus, so onFocusChanged can pass focus on to a child.
		setFocusable(true);
		setFocusableInTouchMode(true);
		setEnabled(true);
	}
	
	@Override
	public void computeScroll() {
		// Applies the scroll started in onChildrenFocusChanged, frame by frame, until it ends.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measures with a very large AT_MOST width, so children are laid out past the screen edge
		// instead of being squeezed; computeScroll brings them into view.
		int myWidthMeasureSpec = MeasureSpec.makeMeasureSpec((1 << 28) - 1, MeasureSpec.AT_MOST);
		super.onMeasure(myWidthMeasureSpec, heightMeasureSpec);
	}
	
	/**
	 * Called by the delayed set-up, or by showScaleAnim when a key comes before it. The context has
	 * to be an Activity or the cast fails. Each call adds two more overlay views.
	 */
	private void initAnimation() {
		for (int i = 0, count = animationView.length; i < count; i++) {
			animationView[i] = new HomepageItem(getContext());
			animationView[i].setTag(FLAG_ANIM);
			animationView[i].setVisibility(GONE);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(0, 0);
			((Activity)getContext()).addContentView(animationView[i], params);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Toast.makeText(getContext(), "SubPageKeyEvent keycode=" + keyCode, Toast.LENGTH_SHORT);
		// A centre-key event with the up action clicks the focused child and consumes the event.
		if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_UP){
			View curFocusView = getFocusedChild();
			if(curFocusView != null){
				curFocusView.performClick();
				return true;
			}else{
				Toast.makeText(getContext(), "curFocusView is empty", Toast.LENGTH_SHORT).show();
			}
		}
		
		//先处理界面滑动动画
		View curFocusView = getFocusedChild();
		// Only down actions of the four direction keys reach the scroll; other keys leave
		// nextFocusViewID as NO_ID.
		if(curFocusView != null && isEventAvailable(event)){
			int nextFocusViewID = View.NO_ID;
			
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
				nextFocusViewID = curFocusView.getNextFocusLeftId();
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				nextFocusViewID = curFocusView.getNextFocusUpId();
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				nextFocusViewID = curFocusView.getNextFocusRightId();
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				nextFocusViewID = curFocusView.getNextFocusDownId();
				break;
			}
			
			// Only explicit next-focus ids from the child are followed. With no id set, nothing
			// scrolls here and super still moves focus.
			if(nextFocusViewID != View.NO_ID){
				View nextFocusView = findViewById(nextFocusViewID);
				if(nextFocusView != null){
					onChildrenFocusChanged(curFocusView, nextFocusView);
				}else{
					Toast.makeText(getContext(), "nextFocusView is empty", Toast.LENGTH_SHORT).show();
				}
			}
		}
		// The scroll and zoom have already started; super carries out the actual focus move.
		return super.onKeyDown(keyCode, event);
	}
	
	private boolean isEventAvailable(KeyEvent event){
		boolean backFlag = false;
		if(event.getAction() == KeyEvent.ACTION_DOWN){
			backFlag = true;
		}
		return backFlag;
	}
	
	public void onChildrenFocusChanged(View curFocusView, View nextFocusView){
		getViewRect(curFocusView);
		Rect nextFocusRect = getViewRect(nextFocusView);
		
		// A target of zero width or height gives a null rect, so no scroll or zoom runs, but
		// mCurFocusView is still updated below.
		if(null != nextFocusRect){
			int delX = 0;
			if (nextFocusRect.left < getScrollX()) {
				// 移动坐标到上一个item的位置，并多留出50像素
				delX = nextFocusRect.left - getScrollX() - 50;
				delX = Math.max(-getScrollX(), delX);
			} else if (nextFocusRect.right > getScrollX()
					+ getMeasuredWidth()) {
				// 移动坐标到下一个item的位置，并多留出50像素
				delX = nextFocusRect.right - getScrollX()
						- getMeasuredWidth() + 50;
				// Caps the step at the right edge of the last child.
				delX = Math.min(getChildAt(getChildCount() - 1).getRight(), delX);
			}
			// Scrolls horizontally only; computeScroll applies the steps while invalidate keeps
			// redrawing.
			mScroller.startScroll(getScrollX(), 0, delX, 0, SCROLLER_INTERVAL_TIME);
			invalidate();
			
			//显示放大动画
			showScaleAnim(curFocusView, nextFocusView);
		}
		mCurFocusView = nextFocusView;
	}

	private Rect getViewRect(View focusView){
		Rect backRect = null;
		if(focusView != null && focusView.getWidth() != 0 && focusView.getHeight() != 0){
			backRect = new Rect(focusView.getLeft(), focusView.getTop(), focusView.getRight(), 
					focusView.getBottom());
		}
		return backRect;
	}
	
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction,
			Rect previouslyFocusedRect) {
		if(gainFocus){
			// When the layout gains focus, it hands focus back to the last focused child, or to
			// the first child the first time.
			if(null != mCurFocusView){
				mCurFocusView.requestFocus();
			}else{
				setInitFocusView();
			}
		}
		
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	}
	
	private void setInitFocusView(){
		if(getChildCount() > 0){
    		mCurFocusView = getChildAt(0);
    		mCurFocusView.requestFocus();
    		// Overlay set-up and the first zoom are delayed 100 ms after the first child takes
    		// focus.
    		mHandler.sendEmptyMessageDelayed(MSG_INIT_FOCUS_BACKGROUND, 100);
    	}
	}
	
	private void showScaleAnim(View decreaseView, View increaseView) {
		//移除掉删除缩放动画层的消息
		mHandler.removeMessages(MSG_REMOVE_ANIM_VIEW);
		// A key that moves the focus before the delayed set-up ran builds the overlays here, in
		// its place.
		if (animationView[0] == null) {
			mHandler.removeMessages(MSG_INIT_FOCUS_BACKGROUND);
			initAnimation();
		}
		
		HomepageItem decreaseHomepageItem = null;
	    if (decreaseView != null) {
	        // decreaseView must be a HomepageItem. The enlarged overlay is shrunk only if it shows
	        // the same text as the view losing focus; otherwise only a log line is written.
	        if ((curScaleAnim == 0 || curScaleAnim == 1) && ((HomepageItem) decreaseView).getText().equals(animationView[curScaleAnim].getText())) {
	            decreaseHomepageItem = animationView[curScaleAnim];
	            //取消之前的动画
	            decreaseHomepageItem.clearAnimation();
	        } else {
	            XLLog.log(TAG, "anim index wrong");
	        }
	        
            if (decreaseAnim != null) {
                decreaseAnim.cancel();
                decreaseAnim = null;
            }
            // Pivots on the centre of the real view's measured size.
            decreaseAnim = new ScaleAnimation(scaleRate, 1, scaleRate, 1, decreaseView.getMeasuredWidth() / 2, decreaseView.getMeasuredHeight() / 2);
            // Keeps the end scale after the animation stops.
            decreaseAnim.setFillAfter(true);
            decreaseAnim.setDuration(ANIM_DELAY_TIME);
            
            //发送消息表示删除缩放动画层
            mHandler.sendEmptyMessageDelayed(MSG_REMOVE_ANIM_VIEW, ANIM_DELAY_TIME);
            
            if (decreaseHomepageItem != null) {
                decreaseHomepageItem.startAnimation(decreaseAnim);
            }
   }

	    if (increaseView != null) {
	        // Grows the overlay that is not currently enlarged; it copies the content of
	        // increaseView, which must be a HomepageItem.
	        int preScaleAnim = (curScaleAnim + 1) % 2;
	        animationView[preScaleAnim].clearAnimation();
	        animationView[preScaleAnim].setVisibility(VISIBLE);
	        animationView[preScaleAnim].setHomepageItem((HomepageItem)increaseView);
	        if (increaseAnim != null) {
	            increaseAnim.cancel();
	            increaseAnim = null;
	        }
	        increaseAnim = new ScaleAnimation(1, scaleRate, 1, scaleRate, increaseView.getMeasuredWidth() / 2, increaseView.getMeasuredHeight() / 2);
	        increaseAnim.setFillAfter(true);
	        increaseAnim.setDuration(ANIM_DELAY_TIME);
	        
	        animationView[preScaleAnim].startAnimation(increaseAnim);
	        // Records the grown overlay, so the next move shrinks this one and the collapse
	        // message targets the other.
	        curScaleAnim = preScaleAnim; 
	    }
	}
}
