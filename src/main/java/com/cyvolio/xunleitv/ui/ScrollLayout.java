package com.cyvolio.xunleitv.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

/**
 * Root scroll layout of a screen: a SubPageScrollLayout whose child containers
 * (SubPageScrollLayout, FrameScrollLayout) get the first look at every key, since a
 * container only sees keys when handed them; keys they leave move the focus between
 * the containers by their nextFocus ids.
 */
public class ScrollLayout extends SubPageScrollLayout {

    public ScrollLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        View child = getFocusedChild();
        if (child != null && child.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
