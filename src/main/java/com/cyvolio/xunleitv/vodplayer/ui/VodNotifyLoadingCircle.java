/*
 * Inflates a spinner-and-hint layout and switches it between VISIBLE and GONE with no animation.
 * isShowing reads that same visibility, so it is true after show and false after hide.
 */
package com.cyvolio.xunleitv.vodplayer.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cyvolio.xunleitv.R;

/**
 * The small loading notice of the player, shown while buffering or seeking: a spinning circle and
 * a hint.
 */
public class VodNotifyLoadingCircle extends FrameLayout {

    private TextView mHintText;

    public VodNotifyLoadingCircle(Context context) {
        super(context);
        init(context);
    }

    public VodNotifyLoadingCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.vod_notify_loading_circle, this, true);
        mHintText = (TextView) findViewById(R.id.unified_loading_view_text);
    }

    /**
     * An INVISIBLE view also counts as not showing. Repeated show or hide calls change nothing
     * after the first.
     */
    public boolean isShowing() {
        return getVisibility() == View.VISIBLE;
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    /**
     * The hint is kept across hide and show.
     */
    public void setProHintStr(String hint) {
        mHintText.setText(hint);
    }
}
