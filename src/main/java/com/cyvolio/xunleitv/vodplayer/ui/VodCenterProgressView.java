/*
 * Inflates an icon, a progress bar and a label into this frame. Each call to init(type, current,
 * max) then updates all three together: the icon comes from the enum constant, the bar from
 * current and max, and the label from a whole-number percentage.
 */
package com.cyvolio.xunleitv.vodplayer.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvolio.xunleitv.R;

/**
 * The centre notice for volume, brightness and seeking: an icon for the kind, a bar and a percent.
 */
public class VodCenterProgressView extends FrameLayout {

    /**
     * Each constant carries the drawable shown for that kind of change, so a new kind needs a
     * constant with its own icon.
     */
    public enum CenterProgressType {
        VOLUME(R.drawable.vod_player_center_vol),
        VOLUME_SILENCE(R.drawable.vod_player_center_vol_silence),
        BRIGHTNESS(R.drawable.vod_player_center_brightness),
        SEEK_FORWARD(R.drawable.vod_player_center_seek_forward),
        SEEK_REWIND(R.drawable.vod_player_center_seek_rewind);

        final int mIconResId;

        CenterProgressType(int iconResId) {
            mIconResId = iconResId;
        }
    }

    private ImageView mIcon;
    private ProgressBar mBar;
    private TextView mText;

    public VodCenterProgressView(Context context) {
        super(context);
        init(context);
    }

    public VodCenterProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Both constructors run this, so the three child views are looked up before any caller can
     * reach init(type, current, max).
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.vod_center_progress_view, this, true);
        mIcon = (ImageView) findViewById(R.id.vod_center_progress_img);
        mBar = (ProgressBar) findViewById(R.id.vod_center_progress_bar);
        mText = (TextView) findViewById(R.id.vod_center_progress_text);
    }

    public void init(CenterProgressType type, int current, int max) {
        mIcon.setImageResource(type.mIconResId);
        mBar.setMax(max);
        mBar.setProgress(current);
        // Integer division truncates: current 7 of max 15 gives 700 / 15 = 46, shown as "46%". A
        // max of 0 or less shows "0%" instead of dividing by zero.
        mText.setText((max > 0 ? current * 100 / max : 0) + "%");
    }
}
