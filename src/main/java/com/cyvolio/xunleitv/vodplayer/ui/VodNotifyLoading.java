/*
 * Inflates a picture-and-text layout and shows or hides it with an animation. show and hide act
 * only when the visibility really changes, so repeated calls do not restart an animation.
 */
package com.cyvolio.xunleitv.vodplayer.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cyvolio.xunleitv.R;

/**
 * The large loading notice of the player: a picture and one line of text.
 */
public class VodNotifyLoading extends FrameLayout {

    private TextView mContentText;

    public VodNotifyLoading(Context context) {
        super(context);
        init(context);
    }

    public VodNotifyLoading(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.vod_notify_loading, this, true);
        mContentText = (TextView) findViewById(R.id.vod_notify_loading_text);
    }

    public void show() {
        // Both INVISIBLE and GONE count as hidden here, and either one becomes visible with the
        // show animation.
        if (getVisibility() != View.VISIBLE) {
            setVisibility(View.VISIBLE);
            startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.vod_notify_show));
        }
    }

    public void hide() {
        if (getVisibility() == View.VISIBLE) {
            // Only a visible notice plays the hide animation, so hiding an INVISIBLE notice leaves
            // it INVISIBLE rather than GONE.
            startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.vod_notify_hide));
            setVisibility(View.GONE);
        }
    }

    public void setContentText(String text) {
        mContentText.setText(text);
    }
}
