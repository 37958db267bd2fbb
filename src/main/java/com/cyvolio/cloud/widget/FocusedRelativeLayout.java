package com.cyvolio.cloud.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.RelativeLayout;
import android.widget.Scroller;

/**
 * RelativeLayout that keeps the focus itself and moves a selection between its children with the
 * D-pad. The selected child is drawn scaled and on top, over its focus frame (and shadow); the
 * frame glides from the old child to the new one in frameRate frames. DPAD_CENTER/ENTER clicks the
 * selected child. A direction with no child left is not handled, so the caller can move the focus
 * out of the layout.
 */
public class FocusedRelativeLayout extends RelativeLayout
{
  /** Index of the selected child, < 0 when none. */
  protected int mIndex = -1;
  protected FocusedLayoutPositionManager mPositionManager;

  private float mScaleX = 1.0f;
  private float mScaleY = 1.0f;
  private Drawable mFocusDrawable;
  private Drawable mFocusShadowDrawable;
  private int mFocusMode;
  private int mFrameRate = 1;
  private int mHorizontalMode;
  private int mScaleMode;
  private Rect mManualPadding = new Rect();

  // focus frame animation: the frame goes from mFromRect to the selected child's rect in
  // frameRate frames (of 16 ms) from mMoveStart
  private static final int FRAME_TIME = 16;
  private Rect mFromRect = new Rect();
  private Rect mCurRect = new Rect();
  private long mMoveStart;
  private boolean mDrawingSelected;

  public FocusedRelativeLayout(Context context)
  {
    super(context);
    init(context);
  }

  public FocusedRelativeLayout(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    init(context);
  }

  public FocusedRelativeLayout(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    init(context);
  }

  private void init(Context context)
  {
    setFocusable(true);
    setFocusableInTouchMode(true);
    setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    setWillNotDraw(false);
    this.mPositionManager = new FocusedLayoutPositionManager(context, this);
  }

  public void setItemScaleValue(float scaleX, float scaleY)
  {
    this.mScaleX = scaleX;
    this.mScaleY = scaleY;
  }

  public void setFocusResId(int resId)
  {
    this.mFocusDrawable = getResources().getDrawable(resId);
  }

  public void setFocusShadowResId(int resId)
  {
    this.mFocusShadowDrawable = getResources().getDrawable(resId);
  }

  public void setFocusMode(int mode)
  {
    this.mFocusMode = mode;
  }

  /** Number of frames (16 ms each) the focus frame takes to move to the next child. */
  public void setFrameRate(int frameRate)
  {
    this.mFrameRate = Math.max(1, frameRate);
  }

  /** 2: the focus frame grows left and right only (by the frame's side padding). */
  public void setHorizontalMode(int mode)
  {
    this.mHorizontalMode = mode;
  }

  /** 1: the custom focus frame (focus resource) is drawn around the selected child. */
  public void setScaleMode(int mode)
  {
    this.mScaleMode = mode;
  }

  public void setManualPadding(int left, int top, int right, int bottom)
  {
    this.mManualPadding.set(left, top, right, bottom);
  }

  public View getSelectedView()
  {
    if (this.mIndex < 0 || this.mIndex >= getChildCount())
      return null;
    return getChildAt(this.mIndex);
  }

  public void setSelectedIndex(int index)
  {
    View old = getSelectedView();
    if (old != null)
    {
      this.mFromRect.set(frameRect(old));
      old.setScaleX(1.0f);
      old.setScaleY(1.0f);
    }
    this.mIndex = index;
    View cur = getSelectedView();
    if (cur != null && hasFocus())
    {
      cur.setScaleX(this.mScaleX);
      cur.setScaleY(this.mScaleY);
    }
    this.mMoveStart = (old == null) ? 0 : AnimationUtils.currentAnimationTimeMillis();
    invalidate();
  }

  @Override
  protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
  {
    super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    View cur = getSelectedView();
    if (gainFocus)
    {
      if (cur == null && getChildCount() > 0)
        setSelectedIndex(0);
      else if (cur != null)
      {
        cur.setScaleX(this.mScaleX);
        cur.setScaleY(this.mScaleY);
      }
    }
    else if (cur != null)
    {
      cur.setScaleX(1.0f);
      cur.setScaleY(1.0f);
    }
    invalidate();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    int direction = -1;
    switch (keyCode)
    {
      case KeyEvent.KEYCODE_DPAD_LEFT:
        direction = View.FOCUS_LEFT;
        break;
      case KeyEvent.KEYCODE_DPAD_RIGHT:
        direction = View.FOCUS_RIGHT;
        break;
      case KeyEvent.KEYCODE_DPAD_UP:
        direction = View.FOCUS_UP;
        break;
      case KeyEvent.KEYCODE_DPAD_DOWN:
        direction = View.FOCUS_DOWN;
        break;
      case KeyEvent.KEYCODE_DPAD_CENTER:
      case KeyEvent.KEYCODE_ENTER:
        View selected = getSelectedView();
        if (selected != null)
        {
          selected.performClick();
          return true;
        }
        return false;
      default:
        return super.onKeyDown(keyCode, event);
    }
    if (this.mIndex < 0)
    {
      if (getChildCount() == 0)
        return false;
      setSelectedIndex(0);
      return true;
    }
    int next = this.mPositionManager.findNextIndex(this.mIndex, direction);
    if (next < 0)
      return false;
    setSelectedIndex(next);
    return true;
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event)
  {
    // the click happens on key down
    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
      return getSelectedView() != null;
    return super.onKeyUp(keyCode, event);
  }

  @Override
  protected boolean drawChild(Canvas canvas, View child, long drawingTime)
  {
    // the selected child is drawn last, on top of the others
    if (!this.mDrawingSelected && hasFocus() && child == getSelectedView())
      return false;
    return super.drawChild(canvas, child, drawingTime);
  }

  @Override
  protected void dispatchDraw(Canvas canvas)
  {
    View selected = getSelectedView();
    if (selected == null || !hasFocus())
    {
      super.dispatchDraw(canvas);
      return;
    }
    this.mCurRect.set(frameRect(selected));
    if (AnimationUtils.currentAnimationTimeMillis() < this.mMoveStart + this.mFrameRate * FRAME_TIME)
      postInvalidateOnAnimation();
    if (this.mFocusShadowDrawable != null && this.mFocusShadowDrawable != this.mFocusDrawable)
    {
      this.mFocusShadowDrawable.setBounds(this.mCurRect);
      this.mFocusShadowDrawable.draw(canvas);
    }
    if (this.mFocusDrawable != null && this.mScaleMode == 1)
    {
      this.mFocusDrawable.setBounds(this.mCurRect);
      this.mFocusDrawable.draw(canvas);
    }
    // the frame lies under the children; the selected child is drawn last, on top
    super.dispatchDraw(canvas);
    this.mDrawingSelected = true;
    drawChild(canvas, selected, getDrawingTime());
    this.mDrawingSelected = false;
  }

  /** Where the focus frame of the selected child is now. */
  private Rect frameRect(View selected)
  {
    Rect target = this.mPositionManager.getFocusRect(selected);
    float f = (AnimationUtils.currentAnimationTimeMillis() - this.mMoveStart) / (float) (this.mFrameRate * FRAME_TIME);
    if (f >= 1.0f)
      return target;
    return new Rect(step(this.mFromRect.left, target.left, f), step(this.mFromRect.top, target.top, f),
        step(this.mFromRect.right, target.right, f), step(this.mFromRect.bottom, target.bottom, f));
  }

  private static int step(int from, int to, float f)
  {
    return from + Math.round((to - from) * f);
  }

  boolean isHorizontalOnly()
  {
    return this.mHorizontalMode == 2;
  }

  Drawable getFocusDrawable()
  {
    return this.mFocusDrawable;
  }

  Rect getManualPadding()
  {
    return this.mManualPadding;
  }

  float getItemScaleX()
  {
    return this.mScaleX;
  }

  float getItemScaleY()
  {
    return this.mScaleY;
  }

  /**
   * Geometry of the layout: which child lies next in a D-pad direction and where the focus frame
   * of a child goes.
   */
  public static class FocusedLayoutPositionManager
  {
    private FocusedRelativeLayout mLayout;
    private Rect mTmpRect = new Rect();

    public FocusedLayoutPositionManager(Context context, FocusedRelativeLayout layout)
    {
      this.mLayout = layout;
    }

    /** The nearest visible child beyond the given one in the direction, -1 at an edge. */
    public int findNextIndex(int from, int direction)
    {
      View cur = this.mLayout.getChildAt(from);
      if (cur == null)
        return -1;
      int best = -1;
      long bestDistance = Long.MAX_VALUE;
      for (int i = 0; i < this.mLayout.getChildCount(); i++)
      {
        View v = this.mLayout.getChildAt(i);
        if (i == from || v.getVisibility() != View.VISIBLE)
          continue;
        long major;
        long minor;
        switch (direction)
        {
          case View.FOCUS_LEFT:
            major = cur.getLeft() - v.getRight();
            minor = centerY(cur) - centerY(v);
            break;
          case View.FOCUS_RIGHT:
            major = v.getLeft() - cur.getRight();
            minor = centerY(cur) - centerY(v);
            break;
          case View.FOCUS_UP:
            major = cur.getTop() - v.getBottom();
            minor = centerX(cur) - centerX(v);
            break;
          default:
            major = v.getTop() - cur.getBottom();
            minor = centerX(cur) - centerX(v);
            break;
        }
        if (major < 0)
          continue;
        // same weighting as the framework's focus finder: the major axis counts 13 times
        long distance = 13 * major * major + minor * minor;
        if (distance < bestDistance)
        {
          bestDistance = distance;
          best = i;
        }
      }
      return best;
    }

    /** The selected child's rect, scaled about its centre and grown by the frame's padding. */
    public Rect getFocusRect(View child)
    {
      int w = Math.round(child.getWidth() * this.mLayout.getItemScaleX());
      int h = Math.round(child.getHeight() * this.mLayout.getItemScaleY());
      int cx = centerX(child);
      int cy = centerY(child);
      Rect r = new Rect(cx - w / 2, cy - h / 2, cx - w / 2 + w, cy - h / 2 + h);
      Rect pad = this.mTmpRect;
      pad.setEmpty();
      Drawable d = this.mLayout.getFocusDrawable();
      if (d != null)
        d.getPadding(pad);
      Rect manual = this.mLayout.getManualPadding();
      r.left -= pad.left + manual.left;
      r.right += pad.right + manual.right;
      if (!this.mLayout.isHorizontalOnly())
      {
        r.top -= pad.top + manual.top;
        r.bottom += pad.bottom + manual.bottom;
      }
      return r;
    }

    private static int centerX(View v)
    {
      return (v.getLeft() + v.getRight()) / 2;
    }

    private static int centerY(View v)
    {
      return (v.getTop() + v.getBottom()) / 2;
    }
  }

  /** Scroller used by subclasses that scroll their content. */
  public static class HotScroller extends Scroller
  {
    public HotScroller(Context context, Interpolator interpolator)
    {
      super(context, interpolator);
    }
  }
}
