/*
 * Playback control overlay that looks up its child widgets once inflation finishes, after which
 * the host activity wires seek-bar listeners, sets the initial state through initTextState and
 * feeds prepared, progress and buffering updates. The top/bottom video bars and the right volume
 * bar are kept mutually exclusive: showing one set hides the other. Each set can be auto-hidden by
 * a Runnable posted on this view's message queue, cancelled and reposted on every request. A fresh
 * SurfaceView is placed in a dedicated parent for each initialisation and exposed through
 * getSurfaceHolder. Two loading indicators share the screen, with the bird indicator taking
 * precedence over the circle.
 */
package com.cyvolio.xunleitv.vodplayer.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyvolio.common.log.XLLog;
import com.cyvolio.xunleitv.R;
import com.cyvolio.xunleitv.commonview.dialog.XLAlarmDialog;
import com.cyvolio.xunleitv.vodplayer.VideoPlayerActivity;
import com.cyvolio.xunleitv.vodplayer.VideoPlayerCommon;
import com.cyvolio.xunleitv.vodplayer.VideoPlayerParams;

/**
 * 播放器控制UI
 *
 */
public class VodPlayerView extends RelativeLayout {

    /** LOG Tag */
    private static final String TAG = "VodPlayerView";
    
	private PopupDefinitionChoiceWindow mPopupDefinitionChoiceWindow = null;
	/**
	 * Created lazily on the first thumb update and reused afterwards; only dismissed, never
	 * recreated.
	 */
	private PopupSeekTimeWindow mPopupSeekTimeWindow = null;
	private VodCenterProgressWithTextView mCenterProgressWithTextView = null;
	/**
	 * The bird and circle indicators are never meant to show together: showing the bird hides the
	 * circle, and the circle is only shown while the bird is not visible.
	 */
	private VodNotifyLoading mVodNotifyLoadingBird = null;
	private VodNotifyLoadingCircle mVodNotifyLoadingCircle = null;

    /** 控制条自动隐藏的延时 */
    private static final long CONTROL_BAR_HIDE_DELAY = 3000;

    /**
     * Holds only the playback surface, so clearing all its children removes the SurfaceView and
     * nothing else.
     */
    private ViewGroup mSurfaceParent = null;
    private SurfaceView mSurfaceView = null;

    /**
     * Supplied through setNetworkDialogs and only queried for visibility; either may be null.
     */
    private XLAlarmDialog mStartWifiNotifyDialog = null;
    private XLAlarmDialog mPlayingWifiNotifyDialog = null;

    /**
     * 初始化控件
     */
    private void initWidget() {
        // Every widget field is null until this runs from onFinishInflate, so the public methods
        // must not be called on a view that has not finished inflating.
        mTopBarView = (RelativeLayout) findViewById(R.id.vod_player_top_bar);
        mSystemTime = (TextView) findViewById(R.id.vod_player_system_time);
        mTVTile = (TextView) findViewById(R.id.vod_player_tv_title);
        
        mButtomBarView = (RelativeLayout) findViewById(R.id.vod_player_bottom_bar);
        mTimePlayed = (TextView) findViewById(R.id.vod_player_tv_time_elapsed);
        mVedioTotalTime = (TextView) findViewById(R.id.vod_player_tv_time_total);
        mVideoProgressSeekBar = (SeekBar) findViewById(R.id.vod_player_video_seekbar);
        
        mRightBarView = (RelativeLayout) findViewById(R.id.vod_player_right_bar);
        mSurfaceParent = (ViewGroup) findViewById(R.id.vod_player_surfaceparent);
        
        mAudioSeekBar = (VerticalSeekBar) findViewById(R.id.vod_player_volume_seekbar);
        mVolumeIcon = (ImageView) findViewById(R.id.vod_player_volume_indicator);
        mCenterProgressView = (VodCenterProgressView) findViewById(R.id.vod_center_progress_view);
        mCenterProgressWithTextView = (VodCenterProgressWithTextView) findViewById(R.id.vod_center_progress_with_text_view);
        mVodNotifyLoadingBird = (VodNotifyLoading) findViewById(R.id.vod_player_loading_bird);
        mVodNotifyLoadingCircle = (VodNotifyLoadingCircle) findViewById(R.id.vod_player_loading_circle);
        mCaptionTextView = (CaptionTextView) findViewById(R.id.vod_player_captionTextView);
        // Makes both bar containers able to take focus.
        mRightBarView.setFocusable(true);
        mButtomBarView.setFocusable(true);
    }

    /**
     * 初始化各控件事件监听器
     *
     * @param videoSeekBarChangeListener
     * @param audioSeekBarChangeListener
     */
    public void initEventListener(SeekBar.OnSeekBarChangeListener videoSeekBarChangeListener, SeekBar.OnSeekBarChangeListener audioSeekBarChangeListener) {
    	mVideoProgressSeekBar.setOnSeekBarChangeListener(videoSeekBarChangeListener);
    	// Reset after the listener is attached, so a change from a previous position is reported
    	// to it as a non-user change.
    	mVideoProgressSeekBar.setProgress(0);
    	
    	mAudioSeekBar.setOnSeekBarChangeListener(audioSeekBarChangeListener);
    }

    /**
     * 初始化UI各组件初始状态
     */
    public void initTextState(int audioProgress, String curTime, VideoPlayerParams vodPlayerParams) {
    	mAudioSeekBar.setProgress(audioProgress);
        // A volume of zero or less switches the icon to the silent image.
        if (audioProgress <= 0) {
        	setVolBtnBgSilence(true);
        } else {
        	setVolBtnBgSilence(false);
        }
        mSystemTime.setText(curTime);

        // Replaces any surface left from earlier playback, so the holder returned afterwards
        // belongs to a new surface.
        reCreateSurfaceView();

        initTitle(vodPlayerParams);

        // GONE here means setVedioBarVisible(true) finds the right bar not shown and does not try
        // to animate it out.
        mRightBarView.setVisibility(View.GONE);

        setVedioBarVisible(true);
    }
    
    /**
     * 初始化Title
     * @param vodPlayerParams
     */
    private void initTitle(VideoPlayerParams vodPlayerParams) {
    	// Runs only when there is an episode with a non-empty title; otherwise the title view is
    	// made invisible but keeps its layout space.
    	if (null != vodPlayerParams && null != vodPlayerParams.getCurrentEpisode() && false == TextUtils.isEmpty(vodPlayerParams.getCurrentEpisode().mTitle)) {
    		StringBuilder builder = new StringBuilder();
    		switch (vodPlayerParams.mVodSourceType) {
    		// For local sources the path prefix is removed and written back into the episode's
    		// mTitle, so the params object itself is changed.
    		case VideoPlayerCommon.VedioPlaySource.LOCAL:
    			// 只保留路径中的文件名
    			if (vodPlayerParams.getCurrentEpisode().mTitle.contains("/")) {
    				// Example: "/sdcard/movies/a.mp4" has its last slash at 14, so index is 15 and
    				// the title becomes "a.mp4"; a path ending in "/" gives an index equal to the
    				// length and an empty title.
    				int index = vodPlayerParams.getCurrentEpisode().mTitle.lastIndexOf("/") + 1;
    				if (index >= 0 && index <= vodPlayerParams.getCurrentEpisode().mTitle.length()) {
    					vodPlayerParams.getCurrentEpisode().mTitle = vodPlayerParams.getCurrentEpisode().mTitle.substring(index);
    				}
    			}
    			break;
    		default:
    			break;
    		}
			// Text after the last dot is dropped for every source type: "a.mp4" shows as "a" and
			// "Show.S01.E02" as "Show.S01".
			if (vodPlayerParams.getCurrentEpisode().mTitle.contains(".")) {
				builder.append(vodPlayerParams.getCurrentEpisode().mTitle.substring(0, vodPlayerParams.getCurrentEpisode().mTitle.lastIndexOf(".")));
			} else {
				builder.append(vodPlayerParams.getCurrentEpisode().mTitle);
			}
    		mTVTile.setText(builder.toString());
    		mTVTile.setVisibility(View.VISIBLE);
    	} else {
    		mTVTile.setVisibility(View.INVISIBLE);
    	}
    }

    /**
     * 显示正方圆形区域进度条
     *
     * @param strResId
     */
    public void showLoadingBird(int strResId) {
        String newStr = getContext().getString(strResId);

        // The show call and circle hiding happen only on the transition to visible; the message
        // text is refreshed on every call.
        if (mVodNotifyLoadingBird.getVisibility() != View.VISIBLE) {
            mVodNotifyLoadingBird.show();
            XLLog.log(TAG, "loading on showLoading(int)");
            if (null != mVodNotifyLoadingCircle) {
                if (mVodNotifyLoadingCircle.isShowing()) {
                    mVodNotifyLoadingCircle.hide();
                }
            }
        }
        mVodNotifyLoadingBird.setContentText(newStr);
    }
    
    /**
     * 显示带文字的圆形区域进度条
     *
     * @param strResId
     */
    public void showCircleLoading(int strResId) {
         // Skipped entirely while the bird is visible or the circle is already showing, so a later
         // call with a different string does not change the circle's hint.
         if ((mVodNotifyLoadingBird.getVisibility() != View.VISIBLE)&&(!mVodNotifyLoadingCircle.isShowing())) {
			mVodNotifyLoadingCircle.setProHintStr(getContext()
					.getString(strResId));
			mVodNotifyLoadingCircle.show();
		}
    }
    
    public void showCenterProgressView(VodCenterProgressView.CenterProgressType type, int current, int max) {
    	// Values are set only when the view is hidden; calls made while it is already visible
    	// leave type, current and max unchanged.
    	if (View.VISIBLE != mCenterProgressView.getVisibility()) {
	    	mCenterProgressView.init(type, current, max);
	    	mCenterProgressView.setVisibility(View.VISIBLE);
	        mCenterProgressView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.vod_notify_show));
    	}
    }
    
    public void showCenterProgressWithTextView(int current, int max) {
    	if (View.VISIBLE != mCenterProgressWithTextView.getVisibility()) {
    		// The text shows the current value formatted as a time, so current must use the unit
    		// formatTime expects.
    		String timeText = VideoPlayerCommon.formatTime(current);
    		mCenterProgressWithTextView.init(current, max, timeText);
    		mCenterProgressWithTextView.setVisibility(View.VISIBLE);
    		mCenterProgressWithTextView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.vod_notify_show));
    	}
    }

    /**
     * Hides both indicators; the bird is hidden without first checking its visibility.
     */
    public void hideLoading() {
        if (null != mVodNotifyLoadingBird) {
            mVodNotifyLoadingBird.hide();
        }
        
        if (null != mVodNotifyLoadingCircle) {
            if (mVodNotifyLoadingCircle.isShowing()) {
                mVodNotifyLoadingCircle.hide();
            }
        }
    }

    @SuppressLint("NewApi")
    public void updateProgress(int videoProgress, String curSysTime) {
        // A negative progress leaves the elapsed label and seek bar untouched, and an empty time
        // string keeps the previous clock text.
        if (videoProgress >= 0) {
            mTimePlayed.setText(VideoPlayerCommon.formatTime(videoProgress));
            mVideoProgressSeekBar.setProgress(videoProgress);
        }

        if (!TextUtils.isEmpty(curSysTime)) {
            mSystemTime.setText(curSysTime);
        }
    }

    /**
     * on prepared
     *
     * @param videoProgress
     * @param totalTime
     */
    public void mediaPlayerPrepared(int videoProgress, int totalTime) {
        // The seek bar's max becomes the total duration, so later progress and secondary-progress
        // values must be in the same unit.
        String curProgress = VideoPlayerCommon.formatTime(videoProgress);
        String countTime = VideoPlayerCommon.formatTime(totalTime);
        mTimePlayed.setText(curProgress);
        mVedioTotalTime.setText(countTime);
        mVideoProgressSeekBar.setMax(totalTime);
        mVideoProgressSeekBar.setEnabled(true);
        mVideoProgressSeekBar.setProgress(videoProgress);

        // The player is ready, so any loading indicator is removed.
        hideLoading();

        // Auto-hide is armed only when playback starts from the beginning; resuming at a saved
        // position leaves the bars on screen.
        if (videoProgress == 0) {
            autoHideVedioControlBar(true);
            autoHideAudioControlBar(true);
        }
    }

    /**
     * 自动隐藏视频控制条
     */
    public void autoHideVedioControlBar(boolean isAuto) {
        if (isAuto) {
            XLLog.log(TAG, "autoHideControlBar == true");
            // Removing before posting means repeated calls restart the 3-second timer instead of
            // queueing several hide runs.
            removeCallbacks(mHideVedioBarRunnable);
            postDelayed(mHideVedioBarRunnable, CONTROL_BAR_HIDE_DELAY);
        } else {
            XLLog.log(TAG, "autoHideControlBar == false");
            removeCallbacks(mHideVedioBarRunnable);
        }
    }
    
    /**
     * 自动隐藏音频控制条
     */
    public void autoHideAudioControlBar(boolean isAuto) {
        if (isAuto) {
            XLLog.log(TAG, "autoHideControlBar == true");
            removeCallbacks(mHideAudioBarRunnable);
            postDelayed(mHideAudioBarRunnable, CONTROL_BAR_HIDE_DELAY);
        } else {
            XLLog.log(TAG, "autoHideControlBar == false");
            removeCallbacks(mHideAudioBarRunnable);
        }
    }

    public void setVedioBarVisible(boolean visible) {
        if (visible) {
            // The volume bar is hidden first, keeping the two bar groups exclusive.
            if (mRightBarView.isShown()) {
                setAudioVisibility(false);
            }
            // isShown also checks ancestors, so the slide-in animations only run when the bottom
            // bar is actually off screen.
            if (!mButtomBarView.isShown()) {
                mTopBarView.startAnimation(AnimationUtils.loadAnimation(
                        getContext(), R.anim.vod_control_bar_top_in));
                mButtomBarView.startAnimation(AnimationUtils.loadAnimation(
                        getContext(), R.anim.vod_control_bar_bottom_in));
                mButtomBarView.setVisibility(View.VISIBLE);
                mTopBarView.setVisibility(View.VISIBLE);
            }
        } else {
            if (mButtomBarView.isShown()) {
                mButtomBarView.startAnimation(AnimationUtils.loadAnimation(
                        getContext(), R.anim.vod_control_bar_bottom_out));
                mTopBarView.startAnimation(AnimationUtils.loadAnimation(
                        getContext(), R.anim.vod_control_bar_top_out));
                // INVISIBLE keeps the bars' layout space, unlike the volume bar, which goes GONE.
                mButtomBarView.setVisibility(View.INVISIBLE);
                mTopBarView.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void setAudioVisibility(boolean visible) {
        XLLog.log(TAG, "func setControlBarVisibility : visible = " + visible);
        // Any pending auto-hide is cancelled on each call, including when showing, so callers must
        // re-arm autoHideAudioControlBar after showing the bar.
        autoHideAudioControlBar(false);
        if (visible) {
            if (mButtomBarView.isShown()) {
            	setVedioBarVisible(false);
            }
            if (!mRightBarView.isShown()) {
                mRightBarView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.vod_control_bar_right_in));
                mRightBarView.setVisibility(View.VISIBLE);

                // The host context must be a VideoPlayerActivity, otherwise the cast throws; the
                // slider is synced to its volume each time the bar appears.
                VideoPlayerActivity activity = (VideoPlayerActivity) getContext();
                int progress = activity.getAudioProgress();
                mAudioSeekBar.setProgress(progress);
            }
        } else {
            if (mRightBarView.isShown()) {
                mRightBarView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.vod_control_bar_right_out));
                mRightBarView.setVisibility(View.GONE);
            }
        }
    }

    public void setVolBtnBgSilence(boolean isSilence) {
        if (isSilence) {
        	mVolumeIcon.setImageResource(R.drawable.vod_player_btn_vol_silence);
        } else {
        	mVolumeIcon.setImageResource(R.drawable.vod_player_btn_vol_selector);
        }
    }
    
    public void updateVideoSeekBarThumb(SeekBar seekBar, int progress) {
    	if (null == mPopupSeekTimeWindow) {
    		mPopupSeekTimeWindow = new PopupSeekTimeWindow(getContext());
    	}
    	
    	if (null != seekBar) {
    		// The popup is centred over the thumb: half the popup width minus the thumb's x
    		// position (width times progress over max) plus the thumb offset. Example: popup width
    		// 100, bar width 1000, progress 300 of 1000, offset 16 gives 50 − 300 + 16 = −234, so
    		// the popup shifts 234 px right.
    		int xoff = (int)(mPopupSeekTimeWindow.getViewWidth() / 2 - seekBar.getWidth() * ((double)seekBar.getProgress() / seekBar.getMax()) + seekBar.getThumbOffset());
    		// showAsDropDown places the popup below the anchor, so moving it up by its own height
    		// plus the bar height puts it just above the bar.
    		int yoff = mPopupSeekTimeWindow.getViewHeight() + seekBar.getHeight();
    		// The label uses the progress argument, while the position uses the seek bar's current
    		// progress.
    		String time = VideoPlayerCommon.formatTime(progress);	
    		mPopupSeekTimeWindow.setTimeText(time);
    		
    		if (mPopupSeekTimeWindow.isShowing()) {
    			mPopupSeekTimeWindow.update(seekBar, -xoff, -yoff, -1, -1);
    		} else {
    			mPopupSeekTimeWindow.showAsDropDown(seekBar, -xoff, -yoff);
    		}
    		
    		// The elapsed label follows the dragged position, and later updateProgress calls
    		// overwrite it.
    		mTimePlayed.setText(time);
    	}
    }
    
    public void dimissVideoSeekBarThumb() {
    	if (null != mPopupSeekTimeWindow) {
    		mPopupSeekTimeWindow.dismiss();
    	}
    }

    public SurfaceHolder getSurfaceHolder() {
        // Null after removeSurfaceView until reCreateSurfaceView runs again.
        return null != mSurfaceView ? mSurfaceView.getHolder() : null;
    }
    
    /** The player's network dialogs, which isNetworkDialogShowing checks. */
    public void setNetworkDialogs(XLAlarmDialog startDialog, XLAlarmDialog playingDialog) {
        mStartWifiNotifyDialog = startDialog;
        mPlayingWifiNotifyDialog = playingDialog;
    }

    public boolean isNetworkDialogShowing() {
    	boolean isShowing = false;
    	
    	// True when either wifi dialog is visible; unset dialogs count as not showing.
    	if ((null != mPlayingWifiNotifyDialog && mPlayingWifiNotifyDialog.isShowing()) || (null != mStartWifiNotifyDialog && mStartWifiNotifyDialog.isShowing())) {
    		isShowing = true;
    	}
    	
    	return isShowing;
    }

    public void updateSecondProgress(int secondProgress) {
        // Buffered position, in the same unit as the max set in mediaPlayerPrepared.
        mVideoProgressSeekBar.setSecondaryProgress(secondProgress);
    }

    public void setScreenSize(boolean bigScreen, int screenWidth, int screenHeight) {
        // Non-positive sizes are ignored; a surface must exist, so this depends on
        // reCreateSurfaceView having run since any removeSurfaceView.
        if (screenWidth > 0 && screenHeight > 0) {
            ViewGroup.LayoutParams layoutParams = mSurfaceView.getLayoutParams();
            layoutParams.width = screenWidth;
            layoutParams.height = screenHeight;
            mSurfaceView.setLayoutParams(layoutParams);
        }
    }

    public void reCreateSurfaceView() {
        // The old surface is detached before the new one is added, so the parent never holds two
        // surfaces.
        mSurfaceParent.removeAllViews();
        mSurfaceView = null;

        mSurfaceView = new SurfaceView(getContext());
        mSurfaceView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        mSurfaceParent.addView(mSurfaceView);
    }

    /**
     * Leaves no surface; getSurfaceHolder returns null until the next reCreateSurfaceView.
     */
    public void removeSurfaceView() {
        mSurfaceParent.removeAllViews();
        mSurfaceView = null;
    }

    public void setVolProgress(int volProgress) {
        // Only moves the slider; the icon is not switched here, and setVolBtnBgSilence must be
        // called separately.
        mAudioSeekBar.setProgress(volProgress);
    }

    public int getVolProgress() {
    	return mAudioSeekBar.getProgress();
    }

    // ---------------------title----------------------------------------
    public void setPlayerTitle(String title) {
        // Sets the text directly, with none of the path or extension stripping done by initTitle.
        mTVTile.setText(title);
    }
    
    // ---------顶部状态栏---------
    private RelativeLayout mTopBarView;
    private TextView mSystemTime;
    /** 标题 */
    private TextView mTVTile;

    // ---------底部状态栏----------
    private RelativeLayout mButtomBarView;
    private TextView mVedioTotalTime;
    private TextView mTimePlayed;
    private SeekBar mVideoProgressSeekBar;

    /** 右侧声音栏 */
    private RelativeLayout mRightBarView;
    /** 声音调节 */
    private VerticalSeekBar mAudioSeekBar;
    /** 音量指示于图标，根据音量大小而变化 */
    private ImageView mVolumeIcon;
    /** 中央进度条 */
    private VodCenterProgressView mCenterProgressView;
    /** 字幕视图 */
    private CaptionTextView mCaptionTextView;
    
    
    public VodPlayerView(Context context) {
        super(context);
    }

    public VodPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VodPlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * inflate xml后，调用此方法初始化控件
     */
    @Override
    protected void onFinishInflate() {
        // The children exist only after inflation completes, which is why the widget lookup
        // happens here and not in the constructors.
        super.onFinishInflate();
        initWidget();
    }

    /**
     * Posted by autoHideVedioControlBar; it runs on the UI thread through this view's handler and
     * hides the top and bottom bars.
     */
    private Runnable mHideVedioBarRunnable = new Runnable() {
        @Override
        public void run() {
            setVedioBarVisible(false);
        }
    };
    
    /**
     * Posted by autoHideAudioControlBar; running it goes through setAudioVisibility(false), which
     * also cancels any other pending audio hide.
     */
    private Runnable mHideAudioBarRunnable = new Runnable() {
        @Override
        public void run() {
            setAudioVisibility(false);
        }
    };

    /**
     * May be null if the layout has no caption view with the expected id.
     */
    public CaptionTextView getCaptionTextView() {
		return mCaptionTextView;
	}
	
}
