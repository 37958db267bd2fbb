/*
 * Plays one video-on-demand episode full screen, using the parameters passed in the launching
 * intent and a MediaPlayerProxy that runs either the platform player or the software player.
 * Playback starts only when mCurPrepareState holds two bits: the surface callbacks set the surface
 * bit, setPlayUrl sets the URL bit, and checkReadyToPlay then starts an asynchronous prepare
 * guarded by a 20-second timeout. Cloud and offline sources get their URLs from VodPlayManager as
 * a message on mTaskOperateHandler, and that message also builds the play mode, title and
 * captions; local and web sources use the episode URL directly. A java.util.Timer samples the
 * position each second, saves play history and posts progress back through the handler. Playback
 * errors switch to the software player when it is supported and not already in use, and every
 * other failure shows a message and finishes after a delay.
 */
package com.cyvolio.xunleitv.vodplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Toast;

import com.cyvolio.common.androidutil.AndroidUtil;
import com.cyvolio.common.androidutil.HandlerUtil;
import com.cyvolio.common.androidutil.NetHelper;
import com.cyvolio.common.config.DevConfig;
import com.cyvolio.common.log.XLLog;
import com.cyvolio.downloadprovider.member.login.LoginHelper;
import com.cyvolio.downloadprovider.service.CloudTaskInfo;
import com.cyvolio.mediaplayer.MediaPlayerProxy;
import com.cyvolio.mediaplayer.MediaPlayerProxy.MediaPlayerType;
import com.cyvolio.mediaplayer.SoftMediaPlayer;
import com.cyvolio.xunleitv.R;
import com.cyvolio.xunleitv.commonview.dialog.XLAlarmDialog;
import com.cyvolio.xunleitv.util.XLBroadcast;
import com.cyvolio.xunleitv.util.XLBroadcast.XLBroadcastListener;
import com.cyvolio.xunleitv.vod.model.VideoCaption;
import com.cyvolio.xunleitv.vod.model.VideoPlayMode;
import com.cyvolio.xunleitv.vod.protocol.MMsgConstant;
import com.cyvolio.xunleitv.vod.protocol.VodInfo;
import com.cyvolio.xunleitv.vod.protocol.VodPlayManager;
import com.cyvolio.xunleitv.vod.protocol.VodUrlGetInfo;
import com.cyvolio.xunleitv.vodplayer.VideoPlayerCommon.VodVideoFormat;
import com.cyvolio.xunleitv.vodplayer.protocol.EpisodeInfo;
import com.cyvolio.xunleitv.vodplayer.ui.PlayPreferenceView;
import com.cyvolio.xunleitv.vodplayer.ui.PlayPreferenceView.OnChangeListener;
import com.cyvolio.xunleitv.vodplayer.ui.VodPlayerView;
import com.cyvolio.xunleitv.vodplayer.vod.CloudPlayMode;
import com.cyvolio.xunleitv.vodplayer.vod.CloudPlayMode.LastPlayPosFetcher;
import com.cyvolio.xunleitv.vodplayer.vod.LocalPlayMode;
import com.cyvolio.xunleitv.vodplayer.vod.caption.VideoCaptionManager;
import com.cyvolio.xunleitv.vodplayer.vod.caption.VideoCaptionManager.OnCaptionSelect;
import com.cyvolio.xunleitv.vodplayer.vod.caption.XLSharePrefence;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * VOD的播放器,主要完成点播的播放
 */
@SuppressLint("NewApi")
public class VideoPlayerActivity extends Activity implements LastPlayPosFetcher {

	static {
		// Runs once when the class is loaded, so the software player's native libraries are loaded
		// before any instance creates a player; the argument is passed through unchanged.
		SoftMediaPlayer.loadLibrarys(9);
	}

	/** 视频播放的详情页面的布局*/
	private VodPlayerView mVodPlayerView = null;

	/**
	 * Holder of the current video surface. It is set in surfaceCreated and cleared in
	 * surfaceDestroyed, onPause and changeToUplayer, so null means there is no surface to draw on.
	 */
	private SurfaceHolder mSurfaceHolder = null;

	/** 非WiFi网络提示框*/
	private XLAlarmDialog mStartWifiNotifyDialog = null;
	/**
	 * Shown when the network leaves Wi-Fi during playback. Both dialogs are created lazily and
	 * handed to the view through setNetworkDialogs, and isNetworkDialogShowing on the view then
	 * gates auto-start and auto-hide.
	 */
	private XLAlarmDialog mPlayingWifiNotifyDialog = null;

	/** 各种更新的时间基数*/
	private final static int UPDATE_INTERVAL = 1000; //毫秒
	private final static int REQUEST_SPEED_INTERVAL = 10;

	// 这几个时长单位都是秒
	private int mPlayDuration = 0;
	/**
	 * Each counter goes up by one per UpdateTimerTask tick, and with the 1000 ms period a tick is
	 * one second; onDestroy zeroes them all.
	 */
	private int mBufferDuration = 0;
	/**
	 * Counts ticks on which the player is not playing; startMediaPlayer zeroes it before preparing
	 * and onPrepared zeroes it again after logging it.
	 */
	private int mFirstBufferDuration = 0;
	/**
	 * Incremented on every MEDIA_INFO_BUFFERING_START reported through mOnInfoListener.
	 */
	private int mBufferTimes = 0;
	/**
	 * Counts every tick that has a player, whether it is playing or not.
	 */
	private int mUseDuration = 0;

	/** 外部调用该页面时传入的播放参数*/
	private VideoPlayerParams mVodPlayerParams = null;

	/** 播放器核心*/
	private MediaPlayerProxy mMediaPlayer = null;

	// 设置“播放/暂停”图片
	private RelativeLayout mStartPauseLayout;

	/** 是否正在快进、快退,该变量被多线程同时访问，请注意做线程同步*/
	private volatile boolean isSeeking = false;

	/**	StartActivity 的请求码*/
	private static final int REQUEST_CODE_WIFI_SETTING = 1;

	/** 通知UI更新的的id*/
	private static final int HANDLE_MSG_UPDATE = 77892;

	/** 控制条隐藏、显示的消息*/
	private static final int PLAYER_HIDE_CONTROL_BAR = 0;
	/**
	 * Message codes for mTaskOperateHandler; the hide code is sent by switchVideoResolution and
	 * handled in mVodPlayerListener.
	 */
	private static final int PLAYER_SHOW_CONTROL_BAR = 1;

	/** 延迟关闭播放的时间（毫秒）*/
	private static final int FINISH_DELAY = 2000;

	/** 播放器准备的超时时间（毫秒）*/
	private static final int VOD_PREPARE_TIME_OUT_DELAY = 20000;

	/** 系统最大亮度*/
	public static final int SYSTEM_BRIGHTNESS_MAX = 255;

	private static final String TAG = "VodPlayerActivity";

	// 更新时间显示的计数
	private int mMinuUpdate = 0;

	/**
	 * Keys of the Bundle that UpdateTimerTask sends with HANDLE_MSG_UPDATE: the position in
	 * milliseconds, a clock string on every eleventh tick, and the data source speed for sources
	 * other than local.
	 */
	private static final String BUNDLE_KEY_PROGRESS = "bundle_key_progress"; //当前播放位置（毫秒）
	private static final String BUNDLE_KEY_TIME = "bundle_key_time";
	private static final String BUDLE_KEY_SPEED = "bundle_key_speed";

	public static final String BUNDLE_KEY_VOD_LOCAL_INFO = "bundle_vod_local_info";
	public static final String BUNDLE_KEY_VOD_QUALITY = "bundle_vod_quality";

	/** 传递播放器的参数*/
	public static final String INTENT_KEY_VOD_PLAYER_PARAMS = "intent_key_vod_player_params";

	/** 音量条最大值*/
	public static int AUDIO_PROGRESS_BAR_MAX = 100;

	// 视频宽高
	private int mVideoWidth = 0;
	/**
	 * Filled in onPrepared and 0 before it. setSurfaceViewScale and changeScreenSize read them,
	 * and changeScreenSize does nothing while either one is 0.
	 */
	private int mVideoHeight = 0;

	/** 屏幕宽高*/
	private int mScreenWidth = 0;
	/**
	 * Cached once in initData for changeScreenSize; setSurfaceViewScale reads the screen size from
	 * DevConfig again on each call.
	 */
	private int mScreenHeight = 0;

	/** 视频显示尺寸类型*/
	public final static int SURFACE_SIZE_TYPE_FULL = 1;  //全屏
	public final static int SURFACE_SIZE_TYPE_SUITE = 2; //适合屏幕
	/**
	 * Starts as SUITE; onPrepared applies SUITE again once the video size is known.
	 */
	private int mCurSurfaceSizeType = SURFACE_SIZE_TYPE_SUITE;

	/** 左右键快进快退的步长（毫秒）及长按参数*/
	private static final int SEEK_STEP = 10000;
	private static final int SEEK_LONG = 40;
	private static final int SEEK_LONG_LONG = 80;

	/** 左右键首次按下的时间*/
	private long mOnKeyTime;

	/** 是否正在缓冲*/
	private boolean isBuffering = true;

	/** 当前MediaPlayer类型,描述当前播放的播放器－系统播放器 ／ 软解播放器*/
	private MediaPlayerType mMediaPlayerType = MediaPlayerType.MediaPlayer_Undefined;

	// 播放器准备状态辅助变量
	private static int PREPARE_STATE_SURFACE_CREATED = 1;
	/**
	 * Bit flags held in mCurPrepareState: a created surface is 1 and a known URL is 2, so playback
	 * may start only when the state is 3.
	 */
	private static int PREPARE_STATE_URL_READY = 2;
	private int mCurPrepareState = 0;
	/**
	 * Passed to setDataSource in startMediaPlayer; setting it to null through setPlayUrl also
	 * clears the URL bit.
	 */
	private String mCurPlayingUrl = null;

	/** 该值为true时，播放完成后不再保存进度，也不关闭播放器页面*/
	private boolean isLogout = false;

	/** 点播接口类*/
	protected String mCookie;
	/**
	 * Singleton that resolves play URLs and supplies the global cookie; it is set in initData only
	 * when checkVideoInfo passes.
	 */
	private VodPlayManager mVodPlayManager;
	private Object mVodProtocolObj = null;

	/** onPause时正在播放，onResume后需要恢复播放*/
	private boolean mIsNeedPlayOnRestart = false;
	/** onPause时定时器在运行，onResume后需要重新启动*/
	private boolean mIsNeedUpdateTimerOnRestart = false;
	/** The player turned the system's auto brightness off; onDestroy turns it on again. */
	private boolean mIsAutoBrightnessStopped = false;

	/**
	 * Timer whose thread runs UpdateTimerTask. It is non-null exactly while a task is scheduled,
	 * and onPause relies on this to decide whether onResume restarts the timer.
	 */
	private java.util.Timer mTimer = null;
	private UpdateTimerTask mUpdateTimerTask = null;

	/** 点播播放的模式*/
	protected int mPlayMode;

	/** 当前播放的进度（单位：毫秒）*/
	private volatile int mPlayedTime = 0;

	/** 当前播放模式*/
	protected VideoPlayMode mCurPlayMode;

	/** 标识Activity生命周期,当前是onPause还是onResume*/
	private boolean mIsActivityHavePaused = false;

	/** 是否已切换过画面比例*/
	private boolean mIsSwitchSize = false;

	/** 是否已切换过清晰度*/
	private boolean mIsSwithch = false;

	/**
	 * 处理获取点播地址的结果、隐藏控制条和播放进度更新的消息
	 */
	private HandlerUtil.MessageListener mVodPlayerListener = new HandlerUtil.MessageListener() {

		// Three kinds of message arrive here: the URL lookup result from VodPlayManager, the
		// request to hide the control bars, and position updates from UpdateTimerTask.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// arg1 carries the result code, where 0 means success, and obj carries the
			// VodUrlGetInfo; any other code or a null info exits with a message after the finish
			// delay.
			case MMsgConstant.MVOD_GET_VOD_URL: {
				VodUrlGetInfo urlInfo = (VodUrlGetInfo) msg.obj;
				int resultCode = msg.arg1;

				XLLog.log(TAG, "get VOD URL " + "---->resultCode = " + resultCode);
				if (0 == resultCode) {
					if (null != urlInfo) {
						XLLog.log(TAG, "urlInfo = " + urlInfo.fluency1_vod_url);
						XLLog.log(TAG, "urlInfo = " + urlInfo.fluency2_vod_url);
						XLLog.log(TAG, "urlInfo = " + urlInfo.normal_vod_url);
						XLLog.log(TAG, "urlInfo = " + urlInfo.high_vod_url);

						/** 创建播放模式*/
						mCurPlayMode = createVedioPlayMode(urlInfo, VideoPlayerActivity.this);
						/** 初始化播放模式*/
						initPlayMode();
						/** 初始化字幕*/
						initCaption();

						// Called last because it asks mCurPlayMode for the URL to play; the play
						// mode must be created first, since initPlayMode and initCaption both
						// dereference it.
						handleGetVodUrl(resultCode, urlInfo);
					} else {
						exitVodPlayer(R.string.get_vod_url_failed);
					}
				} else {
					exitVodPlayer(R.string.get_vod_url_failed);
				}
			}
				break;
			// Hides the volume bar and the video bar together.
			case PLAYER_HIDE_CONTROL_BAR: {
				if (mVodPlayerView != null) {
					mVodPlayerView.setAudioVisibility(false);
					mVodPlayerView.setVedioBarVisible(false);
				}

			}
				break;
			// tvTime is null on ticks that carry no clock string. While a key-driven seek is in
			// progress only the clock refreshes (progress -1), so the position the keys are
			// building up is not overwritten.
			case HANDLE_MSG_UPDATE: {
				Bundle data = msg.getData();
				if (data != null) {
					String tvTime = data.getString(BUNDLE_KEY_TIME);
					if (isSeeking) {
						mVodPlayerView.updateProgress(-1, tvTime);
						break;
					}
					// A position of 0 is ignored. A positive one becomes mPlayedTime and also
					// moves the captions to that time.
					int progress = data.getInt(BUNDLE_KEY_PROGRESS);
					if (progress > 0) {
						mPlayedTime = progress;	
						//reset caption
						mVodPlayerView.getCaptionTextView().loadText(progress);							
						mVodPlayerView.updateProgress(progress, tvTime);

					}
				}
			}
				break;

			}

		}
	};

	/**
	 * Surface 的创建、改变和销毁回调
	 */
	private SurfaceHolder.Callback mSurfaceHolderCallback = new SurfaceHolder.Callback() {

		// Clearing the surface bit stops checkReadyToPlay from starting a player with no surface;
		// exceptions raised while detaching the display are only logged.
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			XLLog.log(TAG, "SurfaceHolder surfaceDestroyed : holder = " + holder);
			try {
				setSurfaceCreated(false);
				mSurfaceHolder = null;
				if (mMediaPlayer != null) {
					mMediaPlayer.setDisplay(null);
					mMediaPlayer.setScreenOnWhilePlaying(false);
				}
			} catch (Exception e) {
				XLLog.log(TAG, "surfaceCreated cached Exception");
			}
		}

		// Attaches the new surface to any existing player before setting the surface bit, so a
		// start triggered here always has a display.
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			XLLog.log(TAG, "SurfaceHolder surfaceCreated : holder = " + holder);
			mSurfaceHolder = holder;
			try {
				if (mMediaPlayer != null) {
					mMediaPlayer.setDisplay(holder);
					mMediaPlayer.setScreenOnWhilePlaying(true);
				}
			} catch (Exception e) {
				XLLog.log(TAG, "surfaceCreated cached IllegalArgumentException");
			}

			// mIsActivityHavePaused blocks the start after a resume; onResume then either restarts
			// playback itself or clears the flag when the player never got a source.
			setSurfaceCreated(true);
			if (!mIsActivityHavePaused) {
				checkReadyToPlay();
			}
		}

		// Passes the new surface size to the proxy; exceptions are printed and otherwise ignored.
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			XLLog.log(TAG, "SurfaceHolder surfaceChanged");

			try {
				if (mMediaPlayer != null) {
					mMediaPlayer.changeVideoSize(width, height);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/** 准备时的事件监听*/
	private OnPreparedListener mOnPreparedListener = new OnPreparedListener() {

		// Removing the timeout first keeps mPrepareTimeoutRunnable from closing a player that has
		// already prepared.
		@Override
		public void onPrepared(MediaPlayer mp) {
			XLLog.log(TAG, "mOnPreparedListener : onPrepared , mp = " + mp);
			mTaskOperateHandler.removeCallbacks(mPrepareTimeoutRunnable);

			// The locally saved position is in milliseconds. When it is 0, the play mode's
			// position in seconds is used instead: 95 becomes 95000 ms.
			mPlayedTime = VideoPlayerFace.getInstance().loadPlayHistory(mVodPlayerParams.getCurrentEpisode());
			// Without a local record, the last position the play mode holds (the server's, for cloud
			// records) is used.
			if (mPlayedTime == 0 && mCurPlayMode != null) {
				mPlayedTime = mCurPlayMode.getPlayedTime() * 1000;
			}

			int duration = 0;
			if (null != mMediaPlayer) {
				duration = mMediaPlayer.getDuration();
			}

			// The duration is stored on the episode so that completion and history use it. A saved
			// position equal to the duration, or under one second, restarts from 0: with a
			// duration of 1200000, a saved 1200000 or 800 both become 0.
			mVodPlayerParams.getCurrentEpisode().mDuration = duration;
			if (mPlayedTime == mVodPlayerParams.getCurrentEpisode().mDuration || mPlayedTime < 1000) {
				mPlayedTime = 0;
			}
			mVideoWidth = mp.getVideoWidth();
			mVideoHeight = mp.getVideoHeight();
			mVodPlayerView.mediaPlayerPrepared(mPlayedTime, duration);

			// Runs only after the width and height are read, so SUITE can keep the video's aspect
			// ratio.
			setSurfaceViewScale(SURFACE_SIZE_TYPE_SUITE);

			// The seek also saves play history and shows the loading spinner until onSeekComplete.
			if (mPlayedTime > 0) {
				seekToPlayer(mPlayedTime);
			}

			// While the view reports a network dialog showing, the player stays prepared but
			// paused; the dialog's continue button starts it.
			if (!mVodPlayerView.isNetworkDialogShowing()) {
				startPlayer();
			}

			XLLog.log(TAG, "reportVodDuration : mFirstBufferDuration = " + mFirstBufferDuration);
			// The first-buffer count is only logged, then reset for the next start.
			mFirstBufferDuration = 0;
		}
	};

	/** 当媒体播放器的状态发生改变时，则触发此监听 */
	private OnInfoListener mOnInfoListener = new OnInfoListener() {
		// Returns true for the two buffering codes it handles and false for any other code.
		// isBuffering, which this listener maintains, decides whether the menu may open the
		// preference panel and which counter a tick feeds.
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			XLLog.log(TAG, "onInfo : mp = " + mp + " , what = " + what + " , extra = " + extra + " mPlayerState = "
					+ "");
			boolean result = false;
			switch (what) {
			case MediaPlayer.MEDIA_INFO_BUFFERING_START: {
				XLLog.log(TAG, "MediaPlayer.MEDIA_INFO_BUFFERING_START !");
				// Local files skip the spinner; only the flag and the counter change.
				if (mVodPlayerParams.mVodSourceType != VideoPlayerCommon.VedioPlaySource.LOCAL) {
					XLLog.log(TAG, "MediaPlayer.MEDIA_INFO_BUFFERING_START, showCircleLoading");
					mVodPlayerView.showCircleLoading(R.string.vod_player_notify_loading_text);
				}
				isBuffering = true;
				mBufferTimes++;
				result = true;
			}
				break;
			case MediaPlayer.MEDIA_INFO_BUFFERING_END: {
				XLLog.log(TAG, "MediaPlayer.MEDIA_INFO_BUFFERING_END !");

				// If a network dialog is up, buffering end pauses the player again, so playback
				// waits for the user's choice instead of resuming on its own.
				if (mVodPlayerView.isNetworkDialogShowing()) {
					pausePlayer();
				} else {
					mVodPlayerView.autoHideVedioControlBar(true);
					mVodPlayerView.autoHideAudioControlBar(true);
				}

				XLLog.log(TAG, "MEDIA_INFO_BUFFERING_END, hideLoading");
				mVodPlayerView.hideLoading();
				result = true;
				isBuffering = false;
				XLLog.log(TAG, "loading on MediaPlayer.MEDIA_INFO_BUFFERING_END");
			}
				break;
			default:
				break;
			}
			return result;
		}
	};

	/** 缓存监听*/
	private OnBufferingUpdateListener mOnBufferingUpdateListener = new OnBufferingUpdateListener() {
		// Reports buffered progress as a secondary position in milliseconds.
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			if (mp != null) {
				int duration = mp.getDuration();
				// Integer division comes first: with a duration of 123456 ms and 50 percent, the
				// result is 1234 × 50 = 61700.
				int secondPro = duration / 100 * percent;
				mVodPlayerView.updateSecondProgress(secondPro);
			}
		}
	};

	/** 快进快退完成的监听*/
	private OnSeekCompleteListener mOnMediaplayerSeekCompleteListener = new OnSeekCompleteListener() {
		// Clearing isSeeking here lets timer updates move the progress bar again and lets the
		// centre key toggle playback again.
		public void onSeekComplete(MediaPlayer mp) {
			XLLog.log(TAG, "onSeekComplete : mp = " + mp);
			if (!mVodPlayerView.isNetworkDialogShowing()) {
				mVodPlayerView.autoHideVedioControlBar(true);
			}
			XLLog.log(TAG, "onSeekComplete, hideLoading" + mp.getCurrentPosition() + "mCurPosition = " + mPlayedTime);
			mVodPlayerView.hideLoading();

			isSeeking = false;
		}
	};

	/** 当设置源或检测到新的源有可能改变视频大小。
	 * 当停止/启动播放的时候,此方法也有可能被触发*/
	private OnVideoSizeChangedListener mOnVideoSizeChangedListener = new OnVideoSizeChangedListener() {

		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			XLLog.log(TAG, "onVideoSizeChanged : mp = " + mp + " , width = " + width + " , height = " + height);
		}
	};

	/** 播放完成后的事件监听*/
	private OnCompletionListener mOnCompletionListener = new OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			XLLog.log(TAG, "OnCompletionListener : onCompletion");
			if (!isLogout && null != mVodPlayerParams) {
				// Recording the full duration as the position means the next onPrepared finds it
				// equal to the duration and starts from 0.
				mVodPlayerParams.getCurrentEpisode().mCurPlayPos = mVodPlayerParams.getCurrentEpisode().mDuration;
				mPlayedTime = mVodPlayerParams.getCurrentEpisode().mDuration;

				XLLog.log(TAG, "mOnCompletionListener = mCurPlayPos = " + mPlayedTime);

				// 保存播放时间
				VideoPlayerFace.getInstance().savePlayHistory( mVodPlayerParams.getCurrentEpisode(),
						mVodPlayerParams.mVodSourceType);
			}
			// Whenever isLogout is false, completion shows the end message and closes the activity
			// after the delay.
			if (!isLogout) {
				XLLog.log(TAG, "OnCompletionListener isLogout, finishDelay");
				mVodPlayerView.showLoadingBird(R.string.vod_toast_play_end);
				finishDelay(FINISH_DELAY);
			}
		}
	};

	/** 播放出现错误时的事件监听*/
	private OnErrorListener mOnErrorListener = new OnErrorListener() {

		// Every error goes to tryChangeToUplayer. Returning true tells the platform player the
		// error is handled, so OnCompletionListener is not called afterwards.
		public boolean onError(MediaPlayer mp, int what, int extra) {
			XLLog.log(TAG, "mOnErrorListener : onError , what = " + what + " , extra = " + extra);

			tryChangeToUplayer();
			// The return value is fixed; the choice between switching players and finishing is
			// made inside tryChangeToUplayer.
			return true;
		}
	};

	/** 准备超时则退出播放器*/
	private Runnable mPrepareTimeoutRunnable = new Runnable() {
		// Armed by startMediaPlayer and removed by onPrepared and onDestroy, so it only fires when
		// preparation takes longer than 20 seconds.
		public void run() {
			XLLog.log(TAG, "mPrepareTimeoutRunnable : timeout , finishDelay");
			mVodPlayerView.showLoadingBird(R.string.vod_toast_prepare_time_out);
			finishDelay(FINISH_DELAY);
		}
	};

	/** 网络监听广播*/
	private XLBroadcastListener mXLBroadcastListener = new XLBroadcastListener() {
		// Only cloud and offline sources react to network changes.
		public void onNetworkStateChange(Intent intent) {
			XLLog.log(TAG, "onNetworkStateChange : ");
			switch (mVodPlayerParams.mVodSourceType) {
			case VideoPlayerCommon.VedioPlaySource.Cloud:
			case VideoPlayerCommon.VedioPlaySource.OFFLINE: {
				String extraReason = intent.getStringExtra("reason");
				// Intents whose "reason" extra equals "dataEnabled" are ignored; any other change
				// re-checks Wi-Fi and may pause playback with a dialog.
				if (!"dataEnabled".equals(extraReason)) {
					checkNetworkEnvironmentPlaying();
				}
			}
				break;

			default:
				break;
			}
		}

		public void onBetrryStateChanged(Intent intent) {

		}
	};

	/** 音量控制条的变化*/
	private OnSeekBarChangeListener mSeekBarAudioChangeListener = new OnSeekBarChangeListener() {

		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		}
	};

	/**
	 * 视频的控制条监听
	 */
	private OnSeekBarChangeListener mSeekBarVideoChangeListener = new OnSeekBarChangeListener() {

		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		}
	};

	/**
	 * 延迟finish
	 */
	private void finishDelay(int delay) {
		// Removing before posting keeps one pending finish at a time, so repeated calls push the
		// close back; the wait is FINISH_DELAY (2000 ms).
		XLLog.log(TAG, "func finishDelay");
		mTaskOperateHandler.removeCallbacks(mFinishRunnable);
		mTaskOperateHandler.postDelayed(mFinishRunnable, FINISH_DELAY);
	}

	/**
	 * Created in initData and used for URL results, progress messages, delayed finish, the prepare
	 * timeout and posted work; onDestroy dereferences it.
	 */
	private Handler mTaskOperateHandler;

	/** 关闭Activity的任务*/
	private Runnable mFinishRunnable = new Runnable() {
		// Posted only through finishDelay, and removed again in onDestroy.
		public void run() {
			finish();
		}
	};

	/**
	 * The screen is kept on for the whole activity. Widgets are set up before data, because
	 * initData uses mVodPlayerView and the preference panel.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.vod_player_view);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		initWidget();
		initData();
	}

	/**
	 * The preference panel is built here so the menu key can show it. Its listener is set again in
	 * initPlayMode.
	 */
	private void initWidget() {
		mVodPlayerView = (VodPlayerView) findViewById(R.id.vod_player_layout);
		mPlayPreferenceView = new PlayPreferenceView(this);
		mPlayPreferenceView.setOnChangeListener(mPreferenceViewChangedListener);
		mStartPauseLayout = (RelativeLayout) findViewById(R.id.layout_play_button);

		// The flag records that this activity turned automatic brightness off, so onDestroy turns
		// it back on only in that case.
		if (AndroidUtil.isAutoBrightnesOpened(this)) {
			AndroidUtil.stopAutoBrightness(this);
			mIsAutoBrightnessStopped = true;
		}
	}

	/**
	 * Reads screen and volume state, parses the intent, and then either starts URL resolution or
	 * schedules a finish.
	 */
	private void initData() {
		float density = DevConfig.getScreenDensity();
		XLLog.log(TAG, "Screen Density :　" + density);
		XLLog.log(TAG, "Screen Width : " + DevConfig.getScreenWidth());
		XLLog.log(TAG, "Screen Height : " + DevConfig.getScreenHeight());
		mScreenWidth = DevConfig.getScreenWidth();
		mScreenHeight = DevConfig.getScreenHeight();

		/** 获取当前音量信息*/
		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		if (audioManager != null) {
			int curAudio = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			int maxAudio = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// Maps the stream volume onto the 0–100 bar: a current volume of 7 with a maximum of
			// 15 gives 7/15 × 100 = 46.67, truncated to 46.
			mCurAudioProgress = (int) (((float) curAudio / (float) maxAudio) * AUDIO_PROGRESS_BAR_MAX);

			XLLog.log(TAG, "curAudio : " + curAudio + " mCurAudioProgress : " + mCurAudioProgress);

		}

		// 解析IntentData
		mVodPlayerParams = parseIntentData(getIntent());

		// mVodPlayerParams is null when the extra is missing or has another type; initTextState
		// receives it as it is, and checkVideoInfo below rejects null before any playback code
		// uses it.
		mVodPlayerView.initEventListener(mSeekBarVideoChangeListener, mSeekBarAudioChangeListener);
		mVodPlayerView.initTextState(mCurAudioProgress, getTimeString(), mVodPlayerParams);

		// The handler is created before the broadcast listener is registered and before any URL
		// request, because both end up posting to it.
		mTaskOperateHandler = new HandlerUtil.StaticHandler(mVodPlayerListener);

		XLBroadcast.registerBroadcastListener(mXLBroadcastListener);

		mXLSharePrefence = XLSharePrefence.getInstance(this);
		// A missing preference defaults to 1, which means captions load automatically.
		mAutoLoadCaption = mXLSharePrefence.getInt("setting_autosubtitle", 1) == 1 ? true : false;
		/** 检查视频信息是否有效*/
		boolean isVideoValid = checkVideoInfo();

		// With a valid video, the player type is chosen and the surface callback registered;
		// surfaceCreated later sets the surface bit.
		if (isVideoValid) {
			mVodPlayerView.showLoadingBird(R.string.vod_player_notify_loading_text);
			mMediaPlayerType = getDefaultPlayerType();
			SurfaceHolder holder = mVodPlayerView.getSurfaceHolder();
			holder.addCallback(mSurfaceHolderCallback);

			/** 系统播放器在 Android 3.0 以下版本需要显式指定 Surface 的缓冲类型*/
			if (getDefaultPlayerType() == MediaPlayerType.MediaPlayer_System) {
				// Below Honeycomb, the platform player needs a push-buffer surface; the software
				// player path leaves the type as it is.
				if (DevConfig.getSdkVersion() < Build.VERSION_CODES.HONEYCOMB) {
					holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
				}
			}

			mVodPlayManager = VodPlayManager.getInstance();

			// A player object exists before any URL is known. For local sources
			// setupThroughSourceType sets the URL bit immediately, and the start then comes from
			// surfaceCreated once the surface exists.
			initMediaPlayer();
			/** 根据来源类型准备数据源*/
			setupThroughSourceType();
		} else {

			// An invalid video shows the error message and closes after the delay without creating
			// a player.
			XLLog.log(TAG, "onCreate isVideoValid==false error, finishDelay");
			mVodPlayerView.showLoadingBird(R.string.vod_toast_url_error);
			finishDelay(FINISH_DELAY);
		}
	}

	/** 播放前，确认播放的模式*/
	public void initPlayMode() {
		// Reads the cookie and play mode type, sets the title, and hands the play mode and
		// preferences to the panel.
		mCookie = mVodPlayManager.getGlobalCookie(0);
		XLLog.log(TAG, "initPlayMode()-->" + mCookie);
		mPlayMode = mCurPlayMode.getPlayMode();
		String fileName = mCurPlayMode.getFileName();
		if (fileName != null) {
			// Cuts at the last dot only: "movie.part1.mkv" gives "movie.part1", a name with no dot
			// is used whole, and a null name gets a fixed placeholder title.
			int pos = fileName.lastIndexOf('.');
			if (pos != -1) {
				String simpleName = fileName.substring(0, pos);
				mVodPlayerView.setPlayerTitle(simpleName);
			} else {
				mVodPlayerView.setPlayerTitle(fileName);
			}
		} else {
			mVodPlayerView.setPlayerTitle("未知片名");
		}
		// The panel needs the play mode to offer definitions and the preferences to store choices.
		mPlayPreferenceView.setVideoPlayMode(mCurPlayMode);
		mPlayPreferenceView.setXLSharePrefence(mXLSharePrefence);
		mPlayPreferenceView.setOnChangeListener(mPreferenceViewChangedListener);
	}

	/**
	 * Captions are looked up by file name, gcid, cid and the logged-in user id; the results come
	 * back through mOnCaptionSelectListener, whose onLoadFinish fills the panel's list.
	 */
	private void initCaption() {
		mVideoCaptionManager = new VideoCaptionManager(this);
		long userid = LoginHelper.getInstance().getUserId();
		mVideoCaptionManager.loadVideoCaption(mCurPlayMode.getFileName(), mCurPlayMode.getGcid(),
				mCurPlayMode.getCid(), userid);
		mVideoCaptionManager.setOnCaptionSelectListener(mOnCaptionSelectListener);
		mPlayPreferenceView.setVideoCaptionManager(mVideoCaptionManager);
	}

	/**
	 * 创建播放模式
	 */
	private VideoPlayMode createVedioPlayMode(VodUrlGetInfo urlInfo, LastPlayPosFetcher posFetcher) {
		// VOD URL解析的解析类型
		int play_mode = VideoPlayerCommon.VodPlayMode.CLOUD_PLAY_MODE;

		// play_mode is fixed to CLOUD_PLAY_MODE just above, so the switch builds a CloudPlayMode
		// from the lookup's URLs, subtitle flags, ids and file size.
		String lixian_url = "";
		String fileName = urlInfo.file_name;
		String cid = urlInfo.cid;
		String gcid = urlInfo.gcid;
		boolean fluency_has_subtitle = urlInfo.fluency1_has_subtitle;
		boolean normal_has_subtitle = urlInfo.normal_has_subtitle;
		boolean high_has_subtitle = urlInfo.high_has_subtitle;

		// Case labels must differ, so CLOUD_PLAY_MODE is not -1 and the first case never matches
		// the fixed value.
		switch (play_mode) {
		case -1: {
			String filePath = "";
			VideoPlayMode vodMode = new LocalPlayMode(this, fileName, filePath);
			vodMode.cid = cid;
			vodMode.gcid = gcid;
			return vodMode;
		}
		case VideoPlayerCommon.VodPlayMode.CLOUD_PLAY_MODE: {
			String orin_url = urlInfo.orin_url;
			String fluency_url = urlInfo.fluency1_vod_url;
			String normal_url = urlInfo.normal_vod_url;
			String high_url = urlInfo.high_vod_url;
			long fileSize = urlInfo.file_size;
			// The activity is passed as the LastPlayPosFetcher, so the play mode reports the
			// server's last position through onGotLastPlayPos.
			return new CloudPlayMode(this, posFetcher, fileName, lixian_url, orin_url, fluency_url, normal_url,
					high_url, fluency_has_subtitle, normal_has_subtitle, high_has_subtitle, cid, gcid, fileSize);

		}
		default:
			return null;
		}

	}

	/** 通过设置不同的数据源，来触发不同的事件*/
	private void setupThroughSourceType() {
		// Cloud, offline and web sources first pass the Wi-Fi check, which leads to getVodPlayUrl;
		// a local source sets its URL at once and waits only for the surface.
		switch (mVodPlayerParams.mVodSourceType) {
		case VideoPlayerCommon.VedioPlaySource.Cloud: {
			checkNetworkEnvironmentStart();
			break;
		}
		case VideoPlayerCommon.VedioPlaySource.OFFLINE:
			// Offline sources call isNeedLogin before the network check.
			VideoPlayerFace.getInstance().isNeedLogin(mVodPlayerParams);
			checkNetworkEnvironmentStart();
			break;
		case VideoPlayerCommon.VedioPlaySource.WEB:
			checkNetworkEnvironmentStart();
			break;
		// No network check is done for local files.
		case VideoPlayerCommon.VedioPlaySource.LOCAL:
			setPlayUrl(mVodPlayerParams.getCurrentEpisode().mUrl);
			checkReadyToPlay();

			break;
		default:
			break;
		}
	}

	/** 检查当前的网络状态，提示更新UI*/
	private void checkNetworkEnvironmentStart() {

		// On Wi-Fi the URL is fetched at once. Off Wi-Fi, a dialog asks first: on mobile data the
		// left button continues, with no network it exits, and in both cases the right button
		// opens Wi-Fi settings.
		if (!NetHelper.isWifi(this.getApplicationContext())) {
			XLLog.log(TAG, "func checkNetworkEnvironmentStart start");
			// The dialog is created once and reused, and the view is given it so
			// isNetworkDialogShowing can see it.
			if (mStartWifiNotifyDialog == null) {
				mStartWifiNotifyDialog = new XLAlarmDialog(this);
				mVodPlayerView.setNetworkDialogs(mStartWifiNotifyDialog, mPlayingWifiNotifyDialog);
			}
			// The guard avoids rebuilding the buttons of a dialog that is already showing.
			if (!mStartWifiNotifyDialog.isShowing()) {
				/** 连接手机数据*/
				if (NetHelper.isMobileNet(getApplicationContext())) {
					mStartWifiNotifyDialog.setContent(this.getString(R.string.vod_wifi_notify_tag_has_mobile));
					mStartWifiNotifyDialog.setLeftBtnStr(this.getString(R.string.vod_wifi_notify_btn_continue));
					mStartWifiNotifyDialog.setRightBtnStr(this.getString(R.string.vod_wifi_notify_btn_setting));
					mStartWifiNotifyDialog.setLeftBtnListener(new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							getVodPlayUrl();
							mStartWifiNotifyDialog.dismiss();
						}
					});

				} else {
					mStartWifiNotifyDialog.setContent(this.getString(R.string.vod_wifi_notify_tag_no_mobile));
					mStartWifiNotifyDialog.setLeftBtnStr(this.getString(R.string.vod_wifi_notify_btn_exit));
					mStartWifiNotifyDialog.setRightBtnStr(this.getString(R.string.vod_wifi_notify_btn_setting));
					mStartWifiNotifyDialog.setLeftBtnListener(new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mStartWifiNotifyDialog.dismiss();

							XLLog.log(TAG, "checkNetworkEnvironmentStart, finishDelay");
							mVodPlayerView.showLoadingBird(R.string.vod_toast_finishing);
							finishDelay(FINISH_DELAY);
						}
					});
				}
				// Settings are opened for a result, so onActivityResult runs this check again when
				// the user comes back.
				mStartWifiNotifyDialog.setRightBtnListener(new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mStartWifiNotifyDialog.dismiss();
						Intent actionSettings = new Intent(Settings.ACTION_WIFI_SETTINGS);
						startActivityForResult(actionSettings, REQUEST_CODE_WIFI_SETTING);
					}
				});
				mStartWifiNotifyDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						mStartWifiNotifyDialog.dismiss();

						XLLog.log(TAG, "checkNetworkEnvironmentStart, finishDelay");
						mVodPlayerView.showLoadingBird(R.string.vod_toast_finishing);
						finishDelay(FINISH_DELAY);
					}
				});
				// Back cancels the dialog, and cancelling leads to the exit path; touching outside
				// does not cancel it.
				mStartWifiNotifyDialog.setCancelable(true);
				mStartWifiNotifyDialog.setCanceledOnTouchOutside(false);
				mStartWifiNotifyDialog.show();
			}
		} else{
			getVodPlayUrl();}
	}

	/**
	 * Does nothing without parameters or a current episode. Cloud and offline lookups answer later
	 * with MVOD_GET_VOD_URL on mTaskOperateHandler; web sources play the episode URL directly.
	 */
	private void getVodPlayUrl() {
		if (mVodPlayerParams == null || mVodPlayerParams.getCurrentEpisode() == null)
			return;
		/** 点播*/
		if (mVodPlayerParams.mVodSourceType == VideoPlayerCommon.VedioPlaySource.Cloud) {
			VodInfo info = mVodPlayerParams.mVodInfo;
			// The lookup is given the handler, so its result arrives in mVodPlayerListener.
			mVodPlayManager.getVodPlayUrl(info, 0, mTaskOperateHandler);
		}
		/** 离线任务*/
		else if (mVodPlayerParams.mVodSourceType == VideoPlayerCommon.VedioPlaySource.OFFLINE) {
			// For offline tasks, a request object is built from the task's ids, size, name and
			// source URL.
			CloudTaskInfo taskInfo = mVodPlayerParams.mOffLineInfo;
			VodUrlGetInfo tempCpi = new VodUrlGetInfo();
			tempCpi.cid = taskInfo.cid;
			tempCpi.gcid = taskInfo.gcid;
			tempCpi.file_size = taskInfo.fileSize;
			tempCpi.file_name = taskInfo.mFileName;
			tempCpi.orin_url = taskInfo.orinUrl;
			tempCpi.is_down = 0;
			mVodPlayManager.getVodPlayUrl(tempCpi, 1, mTaskOperateHandler);
		}
		/** 直接使用剧集地址播放*/
		else if (mVodPlayerParams.mVodSourceType == VideoPlayerCommon.VedioPlaySource.WEB) {
			// Web episodes skip the lookup, and playback begins once the surface bit is set as
			// well.
			setPlayUrl(mVodPlayerParams.getCurrentEpisode().mUrl);
			checkReadyToPlay();
		}
	}

	private void getOnlineVideoUrl() {

		if (mVodPlayerParams == null || mVodPlayerParams.getCurrentEpisode() == null) {
			XLLog.log(TAG, "getOnlineVideoUrl mVodPlayerParams == null, finishDelay");
			mVodPlayerView.showLoadingBird(R.string.vod_toast_play_error);
			finishDelay(FINISH_DELAY);
			return;
		}

		EpisodeInfo ep = mVodPlayerParams.getCurrentEpisode();
		if (ep.mSliced) {
			String url = VideoPlayerFace.getInstance().createSlicedPlayUrl(mVodPlayerParams.getCurrentEpisode());
			setPlayUrl(url);
			checkReadyToPlay();

			XLLog.log(TAG, "mCurPlayingUrl = " + mCurPlayingUrl);
		} else {
			switch (ep.mVodType) {
			case 1:
				mVodProtocolObj = new Object();
				break;
			case 2:
				ep.mCurPlayUrl = ep.mUrl;
				break;
			default:
				break;
			}
		}
	}

	/** 设置播放地址并更新准备状态*/
	private void setPlayUrl(String url) {
		// Bit arithmetic on the prepare state: 1 | 2 gives 3, ready to play; with a null URL, 3 &
		// ~2 gives 1, surface only.
		mCurPlayingUrl = url;
		if (url != null) {
			mCurPrepareState |= PREPARE_STATE_URL_READY;
		} else {
			mCurPrepareState &= ~PREPARE_STATE_URL_READY;
		}
	}

	/** 创建多媒体的实例*/
	private void initMediaPlayer() {
		// A new proxy is created only when none exists, so the listeners are wired once per proxy;
		// releaseMediaPlayer nulls the field so the next call builds a fresh one.
		if (mMediaPlayer == null) {
			mMediaPlayer = new MediaPlayerProxy();
			setMediaPlayerListeners();
		}
	}

	/** 设置播放的事件监听*/
	private void setMediaPlayerListeners() {

		if (mMediaPlayer != null) {
			mMediaPlayer.setOnPreparedListener(mOnPreparedListener);
			mMediaPlayer.setOnInfoListener(mOnInfoListener);
			mMediaPlayer.setOnErrorListener(mOnErrorListener);
			mMediaPlayer.setOnBufferingUpdateListener(mOnBufferingUpdateListener);
			mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
			mMediaPlayer.setOnSeekCompleteListener(mOnMediaplayerSeekCompleteListener);
			mMediaPlayer.setOnVideoSizeChangedListener(mOnVideoSizeChangedListener);
		}
	}

	/** 当界面已创建且有可以播放的源*/
	private void checkReadyToPlay() {
		// Both bits are required: a state of 2 (URL only) waits for surfaceCreated, and a state of
		// 1 (surface only) waits for setPlayUrl.
		if ((mCurPrepareState & PREPARE_STATE_SURFACE_CREATED) > 0 && (mCurPrepareState & PREPARE_STATE_URL_READY) > 0) {
			startMediaPlayer(mMediaPlayerType);
		}
	}

	/** 播放器初始化核心，同步／异步　*/
	private void startMediaPlayer(MediaPlayerType playerTypeHint) {
		// Configures the stream, the player type hint and the data source, starts the progress
		// timer, then prepares; any exception on the way goes to tryChangeToUplayer.
		XLLog.log(TAG, "func startMediaPlayer");

		if (mMediaPlayer != null) {
			try {
				mFirstBufferDuration = 0;
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mMediaPlayer.setPlayerTypeHint(playerTypeHint);
				mMediaPlayer.setDataSource(mCurPlayingUrl);
				// The timer starts before preparation; until the player plays, ticks only add to
				// the buffering counters.
				startUpdateTimerTask();

				boolean async = true;
				if (async) {
					mMediaPlayer.prepareAsync();
					// Removing before posting keeps a single timeout pending, even when a player
					// switch or a resolution change prepares again.
					mTaskOperateHandler.removeCallbacks(mPrepareTimeoutRunnable);
					// 开始启动播放器的准备时间超时监听
					mTaskOperateHandler.postDelayed(mPrepareTimeoutRunnable, VOD_PREPARE_TIME_OUT_DELAY);
				} else {
					mTaskOperateHandler.removeCallbacks(mPrepareTimeoutRunnable);
					mTaskOperateHandler.postDelayed(mPrepareTimeoutRunnable, VOD_PREPARE_TIME_OUT_DELAY);
					mMediaPlayer.prepare();
				}
			} catch (Exception e) {
				XLLog.log(TAG, "func startMediaPlayer setDataSource exception : " + e.getMessage());
				e.printStackTrace();
				tryChangeToUplayer();
			}
		}
	}

	/** 开始计时，统计播放进度*/
	private void startUpdateTimerTask() {
		// Nothing happens if a timer is already running. Otherwise the first tick comes after 500
		// ms, then one every 1000 ms at a fixed rate.
		if (null == mTimer) {
			stopUpdateTimerTask();
			mTimer = new java.util.Timer();
			mUpdateTimerTask = new UpdateTimerTask();

			// Seeds the clock-refresh counter from the current second (0–59): starting at 7, ticks
			// raise it to 8, 9 and 10, and the fourth tick sends the time; starting at 42, the
			// first tick sends it.
			mMinuUpdate = (int) (System.currentTimeMillis() / 1000 % 60);
			if (mMinuUpdate < 0) {
				mMinuUpdate = 0;
			}

			// UpdateTimerTask runs on the timer's own thread and hands UI work to
			// mTaskOperateHandler as messages.
			mTimer.scheduleAtFixedRate(mUpdateTimerTask, 500, UPDATE_INTERVAL);

		}
	}

	/** 播放失败时尝试切换成软解播放器*/
	private void tryChangeToUplayer() {

		// Listeners are detached first, so the failing player's later callbacks do not reach the
		// activity. The activity closes when there is no player, when the software player is
		// already in use, or when the software player is not supported; in every other case it
		// switches.
		clearMediaPlayerListeners();

		stopUpdateTimerTask();

		// 已是软解播放器或不支持软解时退出播放，否则切换为软解播放器
		if (mMediaPlayer == null || mMediaPlayer.isUseSoftPlayer() || !MediaPlayerProxy.isSoftPlayerSupported()) {
			XLLog.log(TAG, "func tryChangeToUplayer : finishDelay");
			mVodPlayerView.showLoadingBird(R.string.vod_toast_play_error);
			finishDelay(FINISH_DELAY);
		} else {
			XLLog.log(TAG, "func tryChangeToUplayer : changeToUplayer");
			changeToUplayer();
		}
	}

	/** 更换播放器为UPlayer*/
	private boolean changeToUplayer() {
		// Posting defers the switch until the current call, possibly a player callback, has
		// returned. The URL bit is still set, so the new surface's surfaceCreated calls
		// checkReadyToPlay and the software player starts with the same URL.
		mTaskOperateHandler.post(new Runnable() {

			@Override
			public void run() {
				if (mSurfaceHolder != null) {
					if (mSurfaceHolder.getSurface() != null) {
						mSurfaceHolder.getSurface().release();
					}
					mSurfaceHolder.removeCallback(mSurfaceHolderCallback);
					mSurfaceHolder = null;
				}

				// The new player starts from the new surface's surfaceCreated, even after a pause.
				mIsActivityHavePaused = false;
				// The type is recorded before the new proxy is built, and startMediaPlayer passes
				// it as the hint.
				mMediaPlayerType = MediaPlayerType.MediaPlayer_SoftPlayer;
				releaseMediaPlayer();
				initMediaPlayer();
				// A new surface view gives the software player a fresh surface; its callbacks set
				// the surface bit again.
				mVodPlayerView.reCreateSurfaceView();

				mSurfaceHolder = mVodPlayerView.getSurfaceHolder();

				mSurfaceHolder.addCallback(mSurfaceHolderCallback);
			}
		});
		return true;
	}

	/** 停止定时器*/
	private void stopUpdateTimerTask() {
		// Cancels the task, purges and cancels the timer, and nulls both references; the null
		// checks make repeated calls do nothing.
		if (null != mUpdateTimerTask) {
			mUpdateTimerTask.cancel();
			mUpdateTimerTask = null;
		}
		if (null != mTimer) {
			mTimer.purge();
			mTimer.cancel();
			mTimer = null;
		}
	}

	/** 清除播放器的事件监听*/
	private void clearMediaPlayerListeners() {

		if (mMediaPlayer != null) {
			mMediaPlayer.setOnPreparedListener(null);
			mMediaPlayer.setOnInfoListener(null);
			mMediaPlayer.setOnErrorListener(null);
			mMediaPlayer.setOnBufferingUpdateListener(null);
			mMediaPlayer.setOnCompletionListener(null);
			mMediaPlayer.setOnSeekCompleteListener(null);
			mMediaPlayer.setOnVideoSizeChangedListener(null);
		}
	}

	/** 根据是否创建的状态类设置判断条件*/
	private void setSurfaceCreated(boolean isCreated) {
		if (isCreated) {
			// Sets or clears bit 1 of the prepare state, keeping the URL bit as it is.
			mCurPrepareState |= PREPARE_STATE_SURFACE_CREATED;
		} else {
			mCurPrepareState &= ~PREPARE_STATE_SURFACE_CREATED;
		}
	}

	/** 根据手机机型来选择不同的播放核心*/
	private MediaPlayerType getDefaultPlayerType() {
		// Sliced episodes, and .MKV URLs on one device brand, get the software player. Local
		// sources and mp4 episodes get the system player, and everything else stays Undefined for
		// the proxy to decide. Example: a non-sliced web mp4 gets the system player.
		MediaPlayerType playerType = MediaPlayerType.MediaPlayer_Undefined;

		// The brand is upper-cased, so the substring check does not depend on case.
		String phoneBrandUpperCase = DevConfig.getBrand().toUpperCase();

		// A null URL becomes an empty string, so the suffix test is simply false.
		String strUpperCase = (mVodPlayerParams.getCurrentEpisode().mUrl!=null)?mVodPlayerParams.getCurrentEpisode().mUrl.toUpperCase():"";

		boolean needUsedUPlayer = strUpperCase.trim().endsWith(".MKV") && phoneBrandUpperCase.contains("XIAOMI");

		if (mVodPlayerParams.getCurrentEpisode().mSliced 
				|| needUsedUPlayer) {
			playerType = MediaPlayerType.MediaPlayer_SoftPlayer;
		} else {
			if ((mVodPlayerParams.mVodSourceType == VideoPlayerCommon.VedioPlaySource.LOCAL)
					|| (mVodPlayerParams.getCurrentEpisode().mVodVideoFormat == VodVideoFormat.mp4)) {
				playerType = MediaPlayerType.MediaPlayer_System;
			}
		}

		// Without software player support, every source falls back to the system player.
		if (!MediaPlayerProxy.isSoftPlayerSupported()) {
			playerType = MediaPlayerType.MediaPlayer_System;
		}
		return playerType;
	}

	/** 检查当前的网络环境，并提示是否继续播放*/
	private void checkNetworkEnvironmentPlaying() {
		// Off Wi-Fi, playback pauses first and a dialog asks whether to continue; the left button
		// resumes playback and the right one exits. On Wi-Fi nothing changes.
		if (!NetHelper.isWifi(this.getApplicationContext())) {
			XLLog.log(TAG, "func checkNetworkEnvironmentPlaying start");

			// 暂停播放
			pausePlayer();

			// 显示提示框
			if (mPlayingWifiNotifyDialog == null) {
				mPlayingWifiNotifyDialog = new XLAlarmDialog(this);
				mVodPlayerView.setNetworkDialogs(mStartWifiNotifyDialog, mPlayingWifiNotifyDialog);
			}
			// Buttons are set up only while the dialog is hidden, so repeated network broadcasts
			// do not stack listeners on a visible dialog.
			if (!mPlayingWifiNotifyDialog.isShowing()) {
				if (NetHelper.isMobileNet(this.getApplicationContext())) {
					XLLog.log(TAG, "func checkNetworkEnvironmentPlaying isMobileNetwork true");
					mPlayingWifiNotifyDialog.setContent(this.getString(R.string.vod_wifi_notify_changed_tag));
					mPlayingWifiNotifyDialog.setLeftBtnStr(this.getString(R.string.vod_wifi_notify_changed_left));
					mPlayingWifiNotifyDialog.setRightBtnStr(this.getString(R.string.vod_wifi_notify_changed_right));

				} else {
					XLLog.log(TAG, "func checkNetworkEnvironmentPlaying isMobileNetwork false");
					mPlayingWifiNotifyDialog.setContent(this.getString(R.string.vod_wifi_notify_tag_no_mobile));
					mPlayingWifiNotifyDialog.setLeftBtnStr(this.getString(R.string.vod_wifi_notify_btn_i_know));
					mPlayingWifiNotifyDialog.setRightBtnStr(this.getString(R.string.vod_wifi_notify_btn_exit));
				}
				mPlayingWifiNotifyDialog.setLeftBtnListener(new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mPlayingWifiNotifyDialog.dismiss();
						startPlayer();
					}
				});
				mPlayingWifiNotifyDialog.setRightBtnListener(new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						XLLog.log(TAG, "checkNetworkEnvironmentPlaying, finishDelay");
						mPlayingWifiNotifyDialog.dismiss();
						mVodPlayerView.showLoadingBird(R.string.vod_toast_finishing);
						finishDelay(FINISH_DELAY);
					}
				});
				// The dialog cannot be dismissed with Back, so the player stays paused until one
				// of the buttons is pressed.
				mPlayingWifiNotifyDialog.setCancelable(false);
				mPlayingWifiNotifyDialog.setCanceledOnTouchOutside(false);
				mPlayingWifiNotifyDialog.show();
			}
		}
	}

	/** 暂停*/
	private boolean pausePlayer() {
		// Pauses only a player that reports it is playing; returns whether a pause was issued.
		boolean result = false;
		if (mMediaPlayer != null && isPlaying()) {
			mMediaPlayer.pause();
			result = true;
		}
		XLLog.log(TAG, "fuck pausePlayer " + result);
		return result;
	}

	/** 开始播放*/
	private boolean startPlayer() {
		// Returns false when there is no player or start throws.
		boolean result = false;
		if (mMediaPlayer != null) {
			try {
				mMediaPlayer.start();
				// Clearing isBuffering also lets the menu key open the preference panel.
				isBuffering = false;
				result = true;
			} catch (Exception e) {
				XLLog.log(TAG, e.getMessage());
				e.printStackTrace();
			}
		}
		XLLog.log(TAG, "fuck startPlayer " + result);
		return result;
	}

	/** 判断当前是否正在播放*/
	private boolean isPlaying() {
		// An IllegalStateException from the player counts as not playing. The method is also
		// called from the timer thread.
		boolean result = false;
		if (null != mMediaPlayer) {
			try {
				result = mMediaPlayer.isPlaying();
			} catch (IllegalStateException ise) {
				result = false;
				ise.printStackTrace();
			}
		}
		return result;
	}

	/** 解析创建播放界面时的传递参数*/
	private VideoPlayerParams parseIntentData(Intent intent) {
		// Returns null when the intent or its extra is missing, or when the extra is not a
		// VideoPlayerParams.
		VideoPlayerParams params = null;
		if (intent != null) {
			Serializable serVodPlayerParams = intent.getSerializableExtra(INTENT_KEY_VOD_PLAYER_PARAMS);
			if (serVodPlayerParams instanceof VideoPlayerParams) {
				params = (VideoPlayerParams) serVodPlayerParams;
				params.getCurrentEpisode();
			}
		}
		return params;
	}

	/**
	 * 监听键盘的单击事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes at once without the finish delay. Up and down change the volume. Left and
		// right only move mPlayedTime, and the seek happens in onKeyUp. The centre key toggles
		// playback and Menu opens the preference panel.
		boolean handled = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_UP:
			XLLog.log(TAG, "press the Volume seek bar");
			mVodPlayerView.setAudioVisibility(true);
			if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
				//控制音量减少
				setVolume(VideoPlayerCommon.VolumeOperation.DECREASE_VOLUME);
				XLLog.log(TAG, "dispatchKeyEvent KEYCODE_VOLUME_DOWN");

			} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
				//控制音量增加  
				setVolume(VideoPlayerCommon.VolumeOperation.INCREASE_VOLUME);
				XLLog.log(TAG, "dispatchKeyEvent KEYCODE_VOLUME_UP");
			}

			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			XLLog.log(TAG, "press the Vedio seek bar=");
			// Before prepare there is no length to seek in.
			if (mMediaPlayer == null || mMediaPlayer.getState() < MediaPlayerProxy.MPS.PREPARED) {
				break;
			}
			//控制快进、后退
			isSeeking = true;

			// Setting isSeeking stops timer updates from overwriting the bar until onSeekComplete
			// clears it.
			mVodPlayerView.setVedioBarVisible(true);
			//首次按下时记录时间，长按时repeatCount大于0
			if (event.getRepeatCount() == 0) {
				// The first press records its time. Every event, whether the first press or a
				// repeat, moves the position by SEEK_STEP: from 65000 ms, three right-key events
				// give 95000 ms.
				mOnKeyTime = SystemClock.uptimeMillis();

				XLLog.log(TAG, "mOnKeyTime is =" + mOnKeyTime);

				if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
					mPlayedTime += SEEK_STEP;
				} else {
					mPlayedTime -= SEEK_STEP;
				}
			} else {
				XLLog.log(TAG, "long press is ");

				int step = SEEK_LONG;
				int interval = (int) (SystemClock.uptimeMillis() - mOnKeyTime);
				if (interval / 1000 < 6 && interval / 1000 > 12) {
					step += SEEK_LONG_LONG;
				}
				if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
					mPlayedTime -= SEEK_STEP;
				} else {
					mPlayedTime += SEEK_STEP;
				}

			}

			// Example with a duration of 1800000 ms: a position of 1805000 schedules an exit with
			// the play-end message, and the bar is still updated below.
			int duration = mMediaPlayer.getDuration();

			if (mPlayedTime > duration) {
				exitVodPlayer(R.string.vod_toast_play_end);
			}

			// Clamped at the start: from 5000 ms, one left step gives -5000, stored as 0.
			if (mPlayedTime < 0) {
				mPlayedTime = 0;
			}
			/** 更新进度条*/
			mVodPlayerView.updateProgress(mPlayedTime, getTimeString());

			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:

			XLLog.log(TAG, "press the center center key");

			mVodPlayerView.setVedioBarVisible(true);

			// The play/pause layout's visibility follows the state before the toggle below.
			if (isPlaying()) {
				mStartPauseLayout.setVisibility(View.VISIBLE);
			} else {
				mStartPauseLayout.setVisibility(View.INVISIBLE);
			}

			// While a key seek is pending, the centre key only shows the bar and does not start or
			// pause the player.
			if (isSeeking) {
				XLLog.log(TAG, "do nothing");
			} else if (isPlaying()) {
				pausePlayer();
			} else {
				startPlayer();
			}
			mVodPlayerView.autoHideVedioControlBar(true);
			break;
		// Pauses the player and, if it is not buffering, shows the preference panel.
		case KeyEvent.KEYCODE_MENU:
			handleMenuKeyEvent();
			break;

		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		return handled;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_UP:
			mVodPlayerView.autoHideAudioControlBar(true);
			break;

		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_LEFT:
			Log.d(TAG, "up KEYCODE_DPAD_RIGHT ... ");
			/** 松开按键时才执行快进快退*/
			if (mMediaPlayer != null) {
				XLLog.log(TAG, " onStopTrackingTouch mCurPlayPos = " + mPlayedTime);
				// The seek also saves the position to play history and shows the spinner until
				// onSeekComplete.
				seekToPlayer(mPlayedTime);
			}

			mVodPlayerView.autoHideVedioControlBar(true);
			break;
		default:
			handled = super.onKeyUp(keyCode, event);
			break;
		}
		return handled;
	}

	private String getTimeString() {
		// Formats the current wall-clock time in 24-hour form, such as "21:05", reusing the single
		// mTime instance.
		mTime.setToNow();
		return mTime.format("%H:%M");
	}

	private Time mTime = new Time();

	private int mCurAudioProgress;

	/** 当前音量进度*/
	public int getAudioProgress() {
		// A value from 0 to 100, kept in step with the stream volume by initData and setVolume.
		return mCurAudioProgress;
	}

	/**
	 * 跳转到指定位置（毫秒）并保存播放记录
	 */
	private boolean seekToPlayer(int msec) {

		// Clamps the target into [0, duration], seeks, shows the spinner and saves history;
		// returns false when there is no player or a call throws.
		boolean result = false;
		if (null != mMediaPlayer) {
			try {

				// Example: with a duration of 1800000, a target of 1900000 seeks to 1800000 and a
				// target of -3000 seeks to 0.
				int duration = mMediaPlayer.getDuration();

				if (msec > duration) {
					msec = duration;
				}
				if (msec < 0) {
					msec = 0;
				}
				mMediaPlayer.seekTo(msec);
				XLLog.log(TAG, "func seekToPlayer, showCircleLoading");
				mVodPlayerView.showCircleLoading(R.string.vod_player_notify_loading_text);

				// The episode's saved position is mPlayedTime, not the clamped msec.
				mVodPlayerParams.getCurrentEpisode().mCurPlayPos = mPlayedTime;
				VideoPlayerFace.getInstance().savePlayHistory(  mVodPlayerParams.getCurrentEpisode(), mVodPlayerParams.mVodSourceType);
				result = true;
			} catch (Exception e) {
				XLLog.log(TAG, e.getMessage());
				e.printStackTrace();
			}

		}
		return result;

	}

	private boolean checkVideoInfo() {
		// Valid means parameters exist, there is a current episode, there is at least one episode,
		// and its URL is non-empty; a false result makes initData close the activity.
		boolean result = false;

		if (mVodPlayerParams != null && mVodPlayerParams.getCurrentEpisode() != null
				&& mVodPlayerParams.getEpisodeCount() > 0) {
			EpisodeInfo ep = mVodPlayerParams.getCurrentEpisode();

			if (ep != null && !TextUtils.isEmpty(ep.mUrl)) {
				// The episode the intent chose is the one checked and played.
				result = true;
			}
		}
		XLLog.log(TAG, "func checkVideoInfo : result = " + result);
		return result;
	}

	private void setSurfaceViewScale(int scaleType) {
		// FULL uses the whole screen; SUITE fits the video inside the screen while keeping its
		// aspect ratio.
		int height = DevConfig.getScreenHeight();
		int width = DevConfig.getScreenWidth();

		switch (scaleType) {
		case SURFACE_SIZE_TYPE_FULL:
			mCurSurfaceSizeType = SURFACE_SIZE_TYPE_FULL;
			break;
		case SURFACE_SIZE_TYPE_SUITE:
			mCurSurfaceSizeType = SURFACE_SIZE_TYPE_SUITE;

			// Cross-multiplying compares aspect ratios without floats. On 1920x1080, a 1440x1080
			// video gives 1555200 < 2073600, so the width becomes 1440; a 1920x800 video gives
			// 2073600 > 1536000, so the height becomes 800; a 1280x720 video is equal and the size
			// stays 1920x1080.
			if (mVideoWidth > 0 && mVideoHeight > 0) {
				// 按视频宽高比适配屏幕
				if (mVideoWidth * height > mVideoHeight * width) {
					height = width * mVideoHeight / mVideoWidth;
				} else if (mVideoWidth * height < mVideoHeight * width) {
					width = height * mVideoWidth / mVideoHeight;
				}
			}

			break;
		default:

			break;
		}
		// A zero screen or video dimension leaves the current size untouched.
		if (width > 0 && height > 0) {
			boolean isFullSize = (mCurSurfaceSizeType == SURFACE_SIZE_TYPE_FULL);
			mVodPlayerView.setScreenSize(isFullSize, width, height);

		}
	}

	private void releaseMediaPlayer() {
		// Detaches screen-on and the listeners before release, so no callback follows; nulling the
		// field lets initMediaPlayer build a new proxy.
		if (mMediaPlayer != null) {
			mMediaPlayer.setScreenOnWhilePlaying(false);
			clearMediaPlayerListeners();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	@Override
	protected void onDestroy() {
		// Zeroes the statistics, unregisters the network listener, removes pending runnables,
		// saves the position, releases the player, dismisses the panel and restores automatic
		// brightness if it was turned off.
		super.onDestroy();
		mPlayDuration = 0;
		mBufferDuration = 0;
		mBufferTimes = 0;
		mFirstBufferDuration = 0;
		mUseDuration = 0;
		// 关闭Broadcast
		XLBroadcast.unregisterBroadcastListener(mXLBroadcastListener);

		// A pending finish or timeout would otherwise still run after destruction.
		mTaskOperateHandler.removeCallbacks(mFinishRunnable);
		mTaskOperateHandler.removeCallbacks(mPrepareTimeoutRunnable);

		// The play mode saves where playback stopped (in seconds) and the chosen definition.
		if (null != mCurPlayMode) {
			// The play mode stores seconds: 125400 ms becomes 125.
			mCurPlayMode.setPlayedTime(mPlayedTime / 1000);
			mCurPlayMode.saveVideoInfo();
		}

		// Released after the position is saved, since saving reads mPlayedTime and not the player.
		releaseMediaPlayer();

		if (null != mPlayPreferenceView) {
			mPlayPreferenceView.dismiss();
		}

		// Turns automatic brightness back on only if initWidget turned it off.
		if (mIsAutoBrightnessStopped) {
			AndroidUtil.startAutoBrightness(this);
		}
	}

	@Override
	protected void onPause() {
		// Removes the surface view and releases its surface. The paused flag stops a later
		// surfaceCreated from auto-starting, and the two need-on-restart flags remember what
		// onResume must bring back.
		super.onPause();
		XLLog.log(TAG, "onPause!");
		// With the surface view gone, surfaceDestroyed clears the surface bit.
		mVodPlayerView.removeSurfaceView();
		if (mSurfaceHolder != null) {
			if (mSurfaceHolder.getSurface() != null) {
				mSurfaceHolder.getSurface().release();
			}
			mSurfaceHolder.removeCallback(mSurfaceHolderCallback);
			mSurfaceHolder = null;
		}

		mIsActivityHavePaused = true;
		if (null != mTimer) {
			stopUpdateTimerTask();
			mIsNeedUpdateTimerOnRestart = true;
		}

		// Only a player that was actually playing is resumed later.
		if (isPlaying()) {
			mIsNeedPlayOnRestart = true;
			pausePlayer();
		}
	}

	@Override
	protected void onResume() {
		// Listeners are attached again in case a switch or release cleared them; the rest runs in
		// a post, after the resume itself has finished.
		super.onResume();
		XLLog.log(TAG, "onResume");
		setMediaPlayerListeners();
		// isNotStarted below holds when the activity was paused and the player is still IDLE, so
		// it never got a source.
		mTaskOperateHandler.post(new Runnable() {
			@Override
			public void run() {
				// A player paused before it got its source is started by the new surface.
				boolean isNotStarted = mIsActivityHavePaused && null != mMediaPlayer
						&& mMediaPlayer.getState() == MediaPlayerProxy.MPS.IDLE;
				// Clearing the paused flag lets the new surface's surfaceCreated start the player
				// through checkReadyToPlay.
				if (isNotStarted) {
					mIsActivityHavePaused = false;
				}
				// A new surface view is needed because onPause removed the old one.
				if (mIsNeedPlayOnRestart || isNotStarted) {
					mVodPlayerView.reCreateSurfaceView();
					mSurfaceHolder = mVodPlayerView.getSurfaceHolder();

					mSurfaceHolder.addCallback(mSurfaceHolderCallback);
					/** 后台进入播放界面后的处理*/
					if (null != mMediaPlayer && !mMediaPlayer.isUseSoftPlayer()
							&& DevConfig.getSdkVersion() < Build.VERSION_CODES.HONEYCOMB) {
						// On older systems the platform player is rebuilt. The URL bit is still
						// set, so surfaceCreated prepares it again, and onPrepared resumes from
						// the saved history.
						releaseMediaPlayer();
						initMediaPlayer();
						mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

						mIsActivityHavePaused = false;
					} else {
						// Otherwise the existing player simply resumes, and the new surface is
						// attached when surfaceCreated calls setDisplay.
						startPlayer();
					}
					mIsNeedPlayOnRestart = false;
				}
				// Restarts the timer only if onPause stopped one.
				if (mIsNeedUpdateTimerOnRestart) {
					mIsNeedUpdateTimerOnRestart = false;
					startUpdateTimerTask();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Coming back from Wi-Fi settings runs the start check again: on Wi-Fi it fetches the URL,
		// otherwise the dialog appears again.
		XLLog.log(TAG, "func onActivityResult : requestCode = " + requestCode);

		switch (requestCode) {
		case REQUEST_CODE_WIFI_SETTING:
			// Only the Wi-Fi settings request is handled here; other codes go to the superclass.
			checkNetworkEnvironmentStart();
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	/**
	 * Shows the given message, then closes after FINISH_DELAY.
	 */
	private void exitVodPlayer(int resId) {
		mVodPlayerView.showLoadingBird(resId);
		finishDelay(FINISH_DELAY);
	}

	private void handleGetVodUrl(int result, VodUrlGetInfo data) {
		// A definition counts as available when its URL is non-null and non-empty. With none of
		// the four available, only a toast is shown and nothing is prepared; otherwise the play
		// mode's prepared URL is played.
		if (result == 0) {
			boolean is_fluency2_vod_url_available;
			String normal_url = null, high_url, fluency2_url;
			boolean is_fluency1_vod_url_available = data.fluency1_vod_url != null && !data.fluency1_vod_url.equals("");
			is_fluency2_vod_url_available = data.fluency2_vod_url != null && !data.fluency2_vod_url.equals("");
			boolean is_normal_vod_url_available = data.normal_vod_url != null && !data.normal_vod_url.equals("");
			boolean is_high_vod_url_available = data.high_vod_url != null && !data.high_vod_url.equals("");
			if (is_fluency1_vod_url_available) {
				String fluency1_url = data.fluency1_vod_url;

			} else if (is_fluency2_vod_url_available) {
				fluency2_url = data.fluency2_vod_url;
				boolean fluency2_has_subtitle = data.fluency2_has_subtitle;

			}
			if (is_normal_vod_url_available) {
				normal_url = data.normal_vod_url;

			}
			if (is_high_vod_url_available) {
				high_url = data.high_vod_url;

			}
			// Example: only a high URL present is enough to go on; all four empty shows the toast.
			if (!is_high_vod_url_available && !is_normal_vod_url_available && !is_fluency1_vod_url_available
					&& !is_fluency2_vod_url_available) {
				Toast.makeText(this, "未知网络错误，请稍后重试", Toast.LENGTH_SHORT).show();
			} else {
				// Plays the URL the play mode picked from the saved definition, so url_type matches
				// what is playing.
				setPlayUrl(mCurPlayMode.getPreparedUrl());
				// Starts at once only if the surface already exists; otherwise surfaceCreated
				// starts it.
				checkReadyToPlay();
			}
		} else {
			Log.d("err", "result:" + result);
			exitVodPlayer(R.string.get_vod_url_failed);
		}
	}

	private void setVolume(int option) {
		// Steps the stream volume by a twelfth of its maximum, clamps it to [0, max], and updates
		// the bar.
		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		if (audioManager != null) {
			int curVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			int maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

			XLLog.log(TAG, "dispatchKeyEvent curVol : " + curVol);

			// The step is integer division: a maximum of 15 gives a step of 1, so 7 becomes 8 and
			// the bar shows 8/15 × 100 = 53; a maximum under 12 gives a step of 0.
			if (option == VideoPlayerCommon.VolumeOperation.DECREASE_VOLUME) {
				//控制音量减少
				curVol -= (maxVol / 12);
				XLLog.log(TAG, "dispatchKeyEvent KEYCODE_VOLUME_DOWN");

			} else if (option == VideoPlayerCommon.VolumeOperation.INCREASE_VOLUME) {
				//控制音量增加  
				curVol += (maxVol / 12);
				XLLog.log(TAG, "dispatchKeyEvent KEYCODE_VOLUME_UP");
			}

			// Clamping keeps the value in the stream's valid range before it is written.
			if (curVol > maxVol) {
				curVol = maxVol;
			}

			if (curVol < 0) {
				curVol = 0;
			}

			XLLog.log(TAG, "dispatchKeyEvent curVol = " + curVol);
			// Writes only when the stream has a positive maximum, which the progress formula below
			// divides by.
			if ((0 <= curVol) && (maxVol > 0)) {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, curVol, 0);
				mCurAudioProgress = (int) (((float) curVol / (float) maxVol) * AUDIO_PROGRESS_BAR_MAX);
				XLLog.log(TAG, "dispatchKeyEvent mCurAudioProgress = " + mCurAudioProgress);
				mVodPlayerView.setVolProgress(mCurAudioProgress);
				// The volume bar is shown only when the player's state is 4 or more.
				if (mMediaPlayer != null && mMediaPlayer.getState() >= MediaPlayerProxy.MPS.PREPARED) {
					mVodPlayerView.setAudioVisibility(true);
					mVodPlayerView.autoHideAudioControlBar(true);
				}
			}
		}
	}

	private void handleMenuKeyEvent() {
		// The player is paused even when the panel does not open; the panel's callbacks resume it
		// through resumePlayer.
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
		}
		mVodPlayerView.setVedioBarVisible(true);
		mVodPlayerView.autoHideVedioControlBar(true);
		// While buffering, the panel stays closed.
		if (!isBuffering && mPlayPreferenceView != null) {
			mPlayPreferenceView.show();
		}

	}

	@Override
	public void onGotLastPlayPos(final int last_play_pos) {
		// The server answers in seconds (0: none), on another thread, often before the player is
		// prepared. While playing it seeks there; before that the play mode keeps it for onPrepared.
		mTaskOperateHandler.post(new Runnable() {
			@Override
			public void run() {
				// Seconds to milliseconds: 95 becomes 95000. A value of 0 always goes to the play
				// mode branch.
				int msec = last_play_pos * 1000;
				if (msec > 0 && isPlaying()) {
					mPlayedTime = msec;
					seekToPlayer(msec);
				} else if (mCurPlayMode != null) {
					mCurPlayMode.setPlayedTime(last_play_pos);
				}
			}
		});
	}

	/** 定时更新播放进度并统计播放、缓冲时长*/
	private class UpdateTimerTask extends java.util.TimerTask {

		@Override
		public void run() {
			// Runs on the timer thread. While the player is playing, it reads the position, saves
			// history and sends the update; every tick then adds to the statistics.
			if (null != mMediaPlayer) {
				if (isPlaying()) {
					int curPosition = mMediaPlayer.getCurrentPosition();
					XLLog.log(TAG, "getCurrentPosition() --> curPosition =" + curPosition + " " + "mPlayedTime---> "
							+ mPlayedTime);

					// The message goes to mTaskOperateHandler, so the UI is changed by
					// mVodPlayerListener and not on this thread.
					Bundle data = new Bundle();
					Message msg = mTaskOperateHandler.obtainMessage();
					msg.what = HANDLE_MSG_UPDATE;

					data.putInt(BUNDLE_KEY_PROGRESS, curPosition);
					// 每隔若干次更新一次时间显示
					if (mMinuUpdate < 10) {
						// Counts up to 10, then on the next tick resets and sends the clock
						// string: once every eleven ticks.
						mMinuUpdate += 1;
					} else {
						mMinuUpdate = 0;
						data.putString(BUNDLE_KEY_TIME, getTimeString());
					}

					/** 接近文件尾时重置播放进度*/
					int duration = mMediaPlayer.getDuration();
					// Within five seconds of the end the key-seek base resets: with a duration of
					// 1800000, any mPlayedTime of 1795000 or more becomes 0.
					if (mPlayedTime >= (duration - 5 * 1000)) {
						mPlayedTime = 0;
					}

					// History gets the player's real position on each tick, independent of the
					// reset above.
					mVodPlayerParams.getCurrentEpisode().mCurPlayPos = curPosition;
					VideoPlayerFace.getInstance().savePlayHistory( mVodPlayerParams.getCurrentEpisode(),
							mVodPlayerParams.mVodSourceType);
					// Local files have no download speed to report.
					if (mVodPlayerParams.mVodSourceType != VideoPlayerCommon.VedioPlaySource.LOCAL) {
						data.putInt(BUDLE_KEY_SPEED, mMediaPlayer.getDataSourceSpeed());
					}

					msg.setData(data);
					msg.sendToTarget();
				}

				// The statistics counters change even when the player is not playing.
				mUseDuration += 1;

				/** 统计播放和缓冲时长*/
				if (isPlaying()) {
					// While playing, a tick counts as buffering or playing depending on
					// isBuffering; while not playing, it counts toward both first-buffer and
					// buffer time.
					if (isBuffering) {
						mBufferDuration += 1;
					} else {
						mPlayDuration += 1;
					}
				} else {
					mFirstBufferDuration += 1;
					mBufferDuration += 1;
				}
			}
		}
	}

	public void changeScreenSize(int sizeType) {

		// Reapplying the same type is skipped only after a first switch, so the first call always
		// applies.
		if ((mPlayPreferenceView.getmScreenType() == sizeType) && mIsSwitchSize) {
			return;
		} else {
			mIsSwitchSize = true;
		}
		int width = mVideoWidth;
		int height = mVideoHeight;

		Log.d("xxx", "change size,org:" + width + "x" + height);
		// Before onPrepared the video size is 0 and nothing changes.
		if ((width != 0) && (height != 0)) {
			XLLog.log(TAG, "changeScreenSize mScreenType=" + sizeType);
			mPlayPreferenceView.setmScreenType(sizeType);
			// Type 2 fills the screen; type 3 keeps the original size, shrunk to fit when it is
			// larger than the screen; type 0 is 4:3; any other value is 16:9.
			if (2 == sizeType) {
				//fill
				width = mScreenWidth;
				height = mScreenHeight;
			} else if (3 == sizeType) {
				//original size
				if ((width > mScreenWidth) || (height > mScreenHeight)) {
					// The larger ratio decides the shrink: 3840x2160 on 1920x1080 gives ratios 2
					// and 2, hence 1920x1080.
					float wr = (float) width / mScreenWidth;
					float hr = (float) height / mScreenHeight;
					float ratio = (wr > hr) ? wr : hr;
					width = (int) (width / ratio + 0.5);
					height = (int) (height / ratio + 0.5);
				}
			} else if (0 == sizeType) {
				//4:3
				width = mScreenWidth;
				// On 1920x1080, 4:3 gives a height of 1440, which is too tall, so it becomes
				// 1440x1080.
				height = (int) ((mScreenWidth * 3) / 4.0f + 0.5);

				//fill in long screen
				if (height > mScreenHeight) {
					width = (int) ((float) width * mScreenHeight / height + 0.5);
					height = mScreenHeight;
				}
			} else {
				//16:9
				Log.d("size", "16:9");
				width = mScreenWidth;
				// On 1920x1080, 16:9 gives 1920x1080 and needs no adjustment.
				height = (int) ((mScreenWidth * 9) / 16.0f + 0.5);

				//fill in long screen
				if (height > mScreenHeight) {
					Log.d("size", "adjust");
					width = (int) ((float) width * mScreenHeight / height + 0.5);
					height = mScreenHeight;
				}
				Log.d("size", "width:" + width + ",height:" + height + ",screenWidth:" + mScreenWidth + ",screenHeight:"
						+ mScreenHeight);
			}
			Log.d("screen", "screen size:" + width + "x" + height);
			// Always passed as full size, unlike setSurfaceViewScale, which passes the FULL flag.
			mVodPlayerView.setScreenSize(true, width, height);
		}
	}

	private void resumePlayer() {
		// Used by the panel callbacks after the menu key paused playback; exceptions are printed
		// and ignored.
		if (mMediaPlayer != null) {
			try {
				mMediaPlayer.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void switchVideoResolution(final int type) {
		// The panel's stored type must match and a switch must already have happened for the call
		// to be skipped.
		if ((mPlayPreferenceView.getmResolutionType() == type) && mIsSwithch) {
			return;
		}

		mTaskOperateHandler.sendEmptyMessage(PLAYER_HIDE_CONTROL_BAR);
		mVodPlayerView.showCircleLoading(R.string.vod_player_notify_loading_text);
		// Resets the player before a new data source is set through checkReadyToPlay and
		// startMediaPlayer.
		mMediaPlayer.reset();
		mCurPlayMode.setUrl_type(type);
		mPlayPreferenceView.setmResolutionType(type);
		// The URL comes from the play mode's map for the new type. onResolutionChange has already
		// checked it is non-null, so the URL bit stays set.
		String url = mCurPlayMode.url_map.get(mCurPlayMode.getUrl_type());
		Log.d("switch", "switch resolution:" + url);
		setPlayUrl(url);
		checkReadyToPlay();
		// After the first switch, selecting the type already shown does nothing.
		mIsSwithch = true;
	}

	/**
	 * Read in initData and passed to the panel in initPlayMode for storing choices.
	 */
	private XLSharePrefence mXLSharePrefence;
	private boolean mAutoLoadCaption = true;
	private VideoCaptionManager mVideoCaptionManager;
	/**
	 * Callbacks from the caption manager and the panel's caption list.
	 */
	private OnCaptionSelect mOnCaptionSelectListener = new OnCaptionSelect() {

		@Override
		public void onLoadFinish(ArrayList<VideoCaption> mlist) {
			// An empty or null list leaves the panel's captions unchanged.
			if ((mlist != null) && (mlist.size() > 0)) {
				for (int i = 0; i < mlist.size(); i++) {
					Log.d("caption:", "caption" + i + ":" + mlist.get(i).sname);
				}
				mPlayPreferenceView.setCaptionList(mlist);
			}
		}

		@Override
		public void onSelect(final VideoCaption mVideoCaption) {
			// Posting makes the caption view switch files on the handler's thread; playback
			// resumes at once.
			mTaskOperateHandler.post(new Runnable() {

				@Override
				public void run() {
					XLLog.log(TAG, "caption local path = " + mVideoCaption.local_path);
					mVodPlayerView.getCaptionTextView().setVideoCaptionPath(mVideoCaption.local_path);
				}
			});

			resumePlayer();
		}

		@Override
		public void close() {
			// Stops showing captions, dismisses the panel if it is open, and resumes playback.
			mVodPlayerView.getCaptionTextView().close();
			if (mPlayPreferenceView.isShowing()) {
				mPlayPreferenceView.dismiss();
			}

			resumePlayer();
		}

	};

	/**
	 * Receives the panel's choices; each path dismisses the panel, and the ratio and cancel paths
	 * resume the paused player.
	 */
	private OnChangeListener mPreferenceViewChangedListener = new OnChangeListener() {

		@Override
		public void onScreenRatioChange(int type) {
			Log.d("chanScreenSize", "size:" + type);
			// The new size is applied before the panel closes and playback resumes.
			changeScreenSize(type);
			mPlayPreferenceView.dismiss();

			resumePlayer();
		}

		@Override
		public void onResolutionChange(int type) {
			// Local files and pushed URLs have a single URL and no play mode.
			if (mCurPlayMode == null) {
				Toast.makeText(VideoPlayerActivity.this, "当前该清晰度不可用", Toast.LENGTH_SHORT).show();
				return;
			}
			XLLog.log(TAG, "select resolution:" + type + ",1:" + mCurPlayMode.url_map.get(1) + ",2:"
					+ mCurPlayMode.url_map.get(2) + ",3:" + mCurPlayMode.url_map.get(3));

			// The same definition, or one with no URL in the map, only shows a toast, and the
			// panel stays open.
			if (type == mCurPlayMode.getUrl_type()) {
				Toast.makeText(VideoPlayerActivity.this, "当前即为该清晰度", Toast.LENGTH_SHORT).show();
			} else if (mCurPlayMode.url_map.get(type) == null) {
				Toast.makeText(VideoPlayerActivity.this, "当前该清晰度不可用", Toast.LENGTH_SHORT).show();
			} else {
				// A real switch prepares the player again, so playback starts in onPrepared rather
				// than through resumePlayer.
				switchVideoResolution(type);
				mPlayPreferenceView.dismiss();
			}
		}

		@Override
		public void onCancel() {
			// Closing without a choice resumes the playback that the menu key paused.
			mPlayPreferenceView.dismiss();
			resumePlayer();
			Log.d("onCancel", "onCancel dismiss");
		}

	};

	/**
	 * Created in initWidget and shown by the menu key; each of its callback paths that ends the
	 * choice dismisses it, and onDestroy dismisses it as well.
	 */
	protected PlayPreferenceView mPlayPreferenceView;
}
