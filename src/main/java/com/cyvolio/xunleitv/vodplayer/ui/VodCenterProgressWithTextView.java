/*
 * Inflates a progress bar and a label into this frame. init(current, max, timeText) then sets the
 * bar's range and position and shows the caller's already formatted time; no percentage is worked
 * out here.
 */
package com.cyvolio.xunleitv.vodplayer.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvolio.xunleitv.R;

/**
 * The centre notice while seeking: the target time above a progress bar.
 */
public class VodCenterProgressWithTextView extends FrameLayout {

    private ProgressBar mBar;
    private TextView mText;

    public VodCenterProgressWithTextView(Context context) {
        super(context);
        init(context);
    }

    public VodCenterProgressWithTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.vod_center_progress_with_text_view, this, true);
        mBar = (ProgressBar) findViewById(R.id.vod_center_progress_bar);
        mText = (TextView) findViewById(R.id.vod_center_progress_text);
    }

    /**
     * The max is set before the progress so the progress is clamped against the new range, not the
     * old one; a current above max gives a full bar.
     */
    public void init(int current, int max, String timeText) {
        mBar.setMax(max);
        mBar.setProgress(current);
        mText.setText(timeText);
    }
}
