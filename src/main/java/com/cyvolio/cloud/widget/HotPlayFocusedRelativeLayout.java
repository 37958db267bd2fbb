package com.cyvolio.cloud.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;

public class HotPlayFocusedRelativeLayout extends FocusedRelativeLayout
{
  // Fixed child drawing orders used when the child at index 0, 2 or 4 is selected
  private int[] drawOrder0 = { 6, 7, 8, 9, 5, 4, 3, 2, 1, 0 };
  private int[] drawOrder2 = { 6, 7, 8, 9, 1, 0, 5, 4, 3, 2 };
  private int[] drawOrder4 = { 6, 7, 8, 9, 1, 0, 3, 2, 5, 4 };
  private HotScroller mScroller;
  private int mScreenWidth;
  private int[] uniformDraw = { 5, 4, 3, 2, 1, 0 };

  public HotPlayFocusedRelativeLayout(Context context)
  {
    super(context);
    setChildrenDrawingOrderEnabled(true);
    this.mScroller = new HotScroller(context, new DecelerateInterpolator());
    this.mScreenWidth = context.getResources().getDisplayMetrics().widthPixels;
    this.mPositionManager = new FocusedRelativeLayout.FocusedLayoutPositionManager(context, this);
  }

  public HotPlayFocusedRelativeLayout(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    setChildrenDrawingOrderEnabled(true);
    this.mScroller = new HotScroller(context, new DecelerateInterpolator());
    this.mScreenWidth = context.getResources().getDisplayMetrics().widthPixels;
    this.mPositionManager = new FocusedRelativeLayout.FocusedLayoutPositionManager(context, this);
  }

  public HotPlayFocusedRelativeLayout(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    setChildrenDrawingOrderEnabled(true);
    this.mScroller = new HotScroller(context, new DecelerateInterpolator());
    this.mScreenWidth = context.getResources().getDisplayMetrics().widthPixels;
    this.mPositionManager = new FocusedRelativeLayout.FocusedLayoutPositionManager(context, this);
  }

  /**
   * Maps drawing pass i to a child index when the Android child drawing order is enabled. With no
   * selection (mIndex < 0), children draw in reverse, so index 0 is drawn last and ends up on top.
   */
  protected int getChildDrawingOrder(int childCount, int i)
  {
    if (this.mIndex < 0)
      return childCount - 1 - i;
    if (this.mIndex == 0)
    {
      // Passes beyond the table length (10) fall through and return i unchanged. For example, pass
      // 11 draws child 11.
      if (i < this.drawOrder0.length)
        i = this.drawOrder0[i];
    }
    else if (this.mIndex == 2)
    {
      if (i < this.drawOrder2.length)
        i = this.drawOrder2[i];
    }
    else if (this.mIndex == 4)
    {
      if (i < this.drawOrder4.length)
        i = this.drawOrder4[i];
    }
    else
    {
      // For passes 0 to 5 this returns the fixed reverse table without looking at mIndex. The
      // branches below only apply from pass 6 onward, and reorder those passes only when the
      // selected child is one of them (6 or beyond); otherwise each pass draws its own child.
      if (i < this.uniformDraw.length)
        return this.uniformDraw[i];
      if (this.mIndex == i)
        return childCount - 1;
      if (this.uniformDraw.length <= this.mIndex && this.mIndex < i)
        return i - 1;
    }
    return i;
  }
}
