/*
 * Wraps a one-label layout in a content-sized popup, measures it once at construction so a caller
 * can place it by its width and height before showing it, and lets the caller change the label
 * text.
 */
package com.cyvolio.xunleitv.vodplayer.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyvolio.xunleitv.R;

/**
 * A small popup above the seek bar's thumb that shows the time under it.
 */
public class PopupSeekTimeWindow extends PopupWindow {

    private final View mView;
    private final TextView mTimeText;

    public PopupSeekTimeWindow(Context context) {
        super(LayoutInflater.from(context).inflate(R.layout.vod_popup_seek_time_window, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mView = getContentView();
        mTimeText = (TextView) mView.findViewById(R.id.vod_popup_seek_time_text);
        // Measured with no size limits here; setTimeText does not measure again, so both sizes
        // stay those of the layout's initial text.
        mView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
    }

    public int getViewWidth() {
        return mView.getMeasuredWidth();
    }

    public int getViewHeight() {
        return mView.getMeasuredHeight();
    }

    public void setTimeText(String time) {
        mTimeText.setText(time);
    }
}
