/*
 * Puts a FocusedGridView in the pull-to-refresh layout. It reports when the grid is scrolled to
 * its first or last item. It also places an empty view in the outer layout beside the grid, while
 * the grid still shows and hides it as an AdapterView does.
 */
package com.cyvolio.cloud.pull;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.cyvolio.cloud.pull.internal.EmptyViewMethodAccessor;
import com.cyvolio.cloud.widget.FocusedGridView;

/**
 * Pull to refresh around a FocusedGridView; the layout's grid attributes (columns, spacing) go to
 * the grid.
 */
public class PullToRefreshGridView extends PullToRefreshBase<FocusedGridView> {

	public PullToRefreshGridView(Context context) {
		super(context);
	}

	public PullToRefreshGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected FocusedGridView createRefreshableView(Context context, AttributeSet attrs) {
		return new InternalGridView(context, attrs);
	}

	@Override
	protected boolean isReadyForPullDown() {
		FocusedGridView grid = mRefreshableView;
		// An empty grid counts as being at both edges, so it can always be pulled.
		if (grid.getCount() == 0) {
			return true;
		}
		return grid.getFirstVisiblePosition() == 0 && grid.getChildAt(0) != null
				&& grid.getChildAt(0).getTop() >= grid.getPaddingTop();
	}

	@Override
	protected boolean isReadyForPullUp() {
		FocusedGridView grid = mRefreshableView;
		int count = grid.getCount();
		if (count == 0) {
			return true;
		}
		View last = grid.getChildAt(grid.getChildCount() - 1);
		// The grid is at its end only when the last item is visible and its bottom lies within the
		// bottom padding.
		return grid.getLastVisiblePosition() == count - 1 && last != null
				&& last.getBottom() <= grid.getHeight() - grid.getPaddingBottom();
	}

	/** An empty view set on the grid is placed in this layout, beside the grid. */
	public void setEmptyView(View emptyView) {
		// The empty view is added right after the grid, sharing space by weight, unless it already
		// has a parent.
		if (emptyView != null && emptyView.getParent() == null) {
			addView(emptyView, indexOfChild(mRefreshableView) + 1, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
		}
		((EmptyViewMethodAccessor) mRefreshableView).setEmptyViewInternal(emptyView);
	}

	class InternalGridView extends FocusedGridView implements EmptyViewMethodAccessor {

		public InternalGridView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		/**
		 * The grid's own setEmptyView goes to the outer layout, which calls back through
		 * setEmptyViewInternal to the AdapterView method, so the calls do not loop.
		 */
		@Override
		public void setEmptyView(View emptyView) {
			PullToRefreshGridView.this.setEmptyView(emptyView);
		}

		@Override
		public void setEmptyViewInternal(View emptyView) {
			super.setEmptyView(emptyView);
		}
	}
}
