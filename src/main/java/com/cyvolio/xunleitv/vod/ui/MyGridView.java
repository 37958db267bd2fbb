/*
 * A GridView that handles D-pad and Enter keys itself so that the selection moves cell by cell
 * within the grid. All three key callbacks funnel into commonKey, which acts on presses and
 * multiples but not on releases. It either moves the selection through arrowScroll or clicks the
 * selected item, and passes any key it did not consume to GridView's own handler for the event's
 * action.
 */
package com.cyvolio.xunleitv.vod.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.SoundEffectConstants;
import android.widget.GridView;

public class MyGridView extends GridView {

	public MyGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs , defStyle);
    }
    
    public MyGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyGridView(Context context) {
        super(context);
    }
    /**
     * Down and up both pass a count of 1; commonKey decides by the event's action, not by which
     * callback ran.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return commonKey(keyCode, 1, event);
    }

    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return commonKey(keyCode, repeatCount, event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return commonKey(keyCode, 1, event);
    }

    private boolean commonKey(int keyCode, int count, KeyEvent event) {
        boolean handled = false;
        int action = event.getAction();
        
        if (action != KeyEvent.ACTION_UP) {
        	// 不处理弹起事件，避免一次按键触发两次动作
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (event.hasNoModifiers()) {
                        handled = arrowScroll(FOCUS_LEFT);
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (event.hasNoModifiers()) {
                        handled = arrowScroll(FOCUS_RIGHT);
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_UP:
                    if (event.hasNoModifiers()) {
                        handled = arrowScroll(FOCUS_UP);
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (event.hasNoModifiers()) {
                        handled = arrowScroll(FOCUS_DOWN);
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    if (event.hasNoModifiers()) {
						// A repeat count of 0 limits a held key to one click, and the child check
						// avoids clicking an empty grid that has no selected view.
						if (!handled && event.getRepeatCount() == 0 && getChildCount() > 0) {
							// 将会调用onItemClick()
							performItemClick(getSelectedView(), getSelectedItemPosition(), getSelectedItemId());
							handled = true;
						}
                    }
                    break;
            }
        }
        
        if (handled) {
            return true;
        }

        // Keys not consumed above fall through to the GridView handler matching the action, with
        // the caller's repeat count for multiples.
        switch (action) {
            case KeyEvent.ACTION_DOWN:
                return super.onKeyDown(keyCode, event);
                
            case KeyEvent.ACTION_UP:
                return super.onKeyUp(keyCode, event);
                
            case KeyEvent.ACTION_MULTIPLE:
                return super.onKeyMultiple(keyCode, count, event);
                
            default: // shouldn't happen
                return false;
        }
    }
    
    boolean arrowScroll(int direction) {
		int selectedPosition = getSelectedItemPosition();
		boolean handled = false;
		int numColumns = getNumColumns();
		int mItemCount = this.getCount();
		// Example with 4 columns and 9 items and item 6 selected: the row starts at 4 and ends at
		// min(7, 8) = 7.
		int startOfRowPos = (selectedPosition / numColumns) * numColumns;
		int endOfRowPos = Math.min(startOfRowPos + numColumns - 1, mItemCount - 1);
		// Left stops at the row's start, but right only clamps to the last item, so right from the
		// end of a row goes to the first cell of the next row; in the example, up goes to max(0,
		// 2) = 2, and down goes to min(10, 8) = 8 because the row end 7 is below the last index 8.
		switch (direction) {
			case FOCUS_LEFT:
				if (selectedPosition > startOfRowPos) {
					setSelection(Math.max(0, selectedPosition - 1));
					handled = true;
				}

				break;
			case FOCUS_RIGHT:
				if (selectedPosition < mItemCount) {
					setSelection(Math.min(selectedPosition + 1, mItemCount - 1));
					handled = true;
				}

				break;
			case FOCUS_UP:
				if (startOfRowPos > 0) {
					setSelection(Math.max(0, selectedPosition - numColumns));
					handled = true;
				}
				break;

			case FOCUS_DOWN:
				if (endOfRowPos < mItemCount - 1) {
					setSelection(Math.min(selectedPosition + numColumns, mItemCount - 1));
					handled = true;
				}
				break;
		}

		// Sound and the scrollbar flash follow only an actual move; a blocked direction returns
		// false, so commonKey hands the key to GridView.
		if (handled) {
			playSoundEffect(SoundEffectConstants.getContantForFocusDirection(direction));
		}

		if (handled) {
			this.awakenScrollBars();
		}

		return handled;
	}
}
