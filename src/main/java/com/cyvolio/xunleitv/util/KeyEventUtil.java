/*
 * Maps remote-control direction keys to focus information. Callers can get a child's explicit
 * next-focus id, a View.FOCUS_* direction, or the view found by focus search. Each method checks a
 * key code and returns a neutral value for anything else.
 */
package com.cyvolio.xunleitv.util;

import android.view.KeyEvent;
import android.view.View;

public class KeyEventUtil {
	public static int getNextFocusViewID(int keyCode, View curFocusView){
		// -1 equals View.NO_ID, so it is returned for a null view or a key that is not a
		// direction.
		int nextFocusViewID = -1;
		
		if(null != curFocusView){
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
		}
		
		return nextFocusViewID;
	}
	
	public static boolean isEventNeedDeal(int eventCode){
		boolean backFlag = false;
		
		// The D-pad key codes are consecutive: up, down, left, right, then centre. So this range
		// accepts the four directions and the centre key.
		if(eventCode <= KeyEvent.KEYCODE_DPAD_CENTER
				&& eventCode >= KeyEvent.KEYCODE_DPAD_UP){
			backFlag = true;
		}
		
		return backFlag;
	}
	
	public static int getSearchFocusDirection(int keycode) {
		// -1 for any key other than the four directions.
		int backType = -1;
		switch (keycode){
		case KeyEvent.KEYCODE_DPAD_LEFT: {
			backType = View.FOCUS_LEFT;
			break;
		}
		case KeyEvent.KEYCODE_DPAD_UP: {
			backType = View.FOCUS_UP;
			break;
		}
		case KeyEvent.KEYCODE_DPAD_RIGHT: {
			backType = View.FOCUS_RIGHT;
			break;
		}
		case KeyEvent.KEYCODE_DPAD_DOWN: {
			backType = View.FOCUS_DOWN;
			break;
		}
		}
		
		return backType;
	}
	
	public static boolean isDirectionKeyEvent(int keycode){
		return (keycode == KeyEvent.KEYCODE_DPAD_DOWN
				|| keycode == KeyEvent.KEYCODE_DPAD_LEFT 
				|| keycode == KeyEvent.KEYCODE_DPAD_RIGHT
				|| keycode == KeyEvent.KEYCODE_DPAD_UP);
	}
	
	public static View getNextFocusViewInDirection(View curFocusView, int keyCode){
		View nextFocusView = null;
		
		if(null != curFocusView){
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
				// focusSearch may return null when no view lies in that direction.
				nextFocusView = curFocusView.focusSearch(View.FOCUS_LEFT);
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				nextFocusView = curFocusView.focusSearch(View.FOCUS_UP);
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				nextFocusView = curFocusView.focusSearch(View.FOCUS_RIGHT);
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				nextFocusView = curFocusView.focusSearch(View.FOCUS_DOWN);
				break;
			}
		}
		
		return nextFocusView;
	}
}
