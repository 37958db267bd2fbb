/*
 * Wraps a native software decoder as a media player that exposes the same listener API as its
 * parent. loadLibrarys loads the native libraries and calls native_init, and native methods need
 * that done first. Each player picks a looper when it is built and hands a weak reference to
 * itself to native_setup. Native events enter through postEventFromNative, which maps native codes
 * onto the handler's message codes and queues them. EventHandler then calls the registered
 * listeners on that looper's thread, while playback calls update a wake lock and the surface's
 * keep-screen-on flag before reaching native code.
 */
package com.cyvolio.mediaplayer;

import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class SoftMediaPlayer extends OriginalMediaPlayer {
	private static final String TAG = SoftMediaPlayer.class.getSimpleName();
	private static boolean HAVE_LOAD = false;

	static public void loadLibrarys(int minSupportVersion) {
		if (HAVE_LOAD)
			return;

		// The flag is set before anything is loaded, so every later call returns at once, even
		// when the support check failed or a loadLibrary call threw.
		HAVE_LOAD = true;
		LogOutput.log(TAG, "allSupport = " + Config.allSupport + ", cpuarch = "
				+ Config.cpuarch);
		if (MediaPlayerProxy.isSoftPlayerSupported()) {
			System.loadLibrary("uffmpeg");
			// API level 9 and above loads uplayer23. At level 8 or below, uplayer22 loads only if
			// minSupportVersion is 8 or lower, so with SDK 8 and minSupportVersion 9 neither
			// player library is loaded, yet native_init still runs.
			if (Build.VERSION.SDK_INT > 8) {
				System.loadLibrary("uplayer23");
			} else if (minSupportVersion <= 8) {
				System.loadLibrary("uplayer22");
			}

			native_init();
		}
	}

	/**
	 * Zero means there is no native player, and EventHandler drops every message while it stays
	 * zero.
	 */
	private int mNativeContext = 0; // accessed by native methods

	private Surface mSurface = null;
	private SurfaceHolder mSurfaceHolder = null;
	/**
	 * This is null only when no looper was found, and postEventFromNative then discards every
	 * event.
	 */
	private EventHandler mEventHandler = null;
	private boolean mScreenOnWhilePlaying = false;
	private boolean mStayAwake = false;
	private PowerManager.WakeLock mWakeLock = null;
	// listeners
	private OnPreparedListener mPreparedListener;
	private OnCompletionListener mCompletionListener;
	private OnBufferingUpdateListener mBufferingUpdateListener;
	private OnSeekCompleteListener mSeekCompleteListener;
	private OnVideoSizeChangedListener mVideoSizeChangedListener;
	private OnErrorListener mErrorListener;
	private OnInfoListener mInfoListener;

	/**
	 * It runs on the looper chosen in the constructor, so listeners are called on that thread and
	 * not the native one. Listener fields are read from the enclosing player at delivery time, so
	 * whatever listener is set when a queued message is handled is the one that sees it.
	 */
	private class EventHandler extends Handler {
		SoftMediaPlayer mp = null;

		public EventHandler(SoftMediaPlayer mp, Looper looper) {
			super(looper);
			this.mp = mp;
		}

		@Override
		public void handleMessage(Message msg) {
			// Checking the native context drops messages still queued for a player whose native
			// side is gone or was never set up.
			if (mp == null || mp.mNativeContext == 0) {
				Log.w(TAG, "mediaplayer went away with unhandled events");
				return;
			}

			switch (msg.what) {
			case MsgID.MEDIA_PREPARED:
				Log.d(TAG, "MEDIA_PREPARED is received");
				if (mPreparedListener != null)
					mPreparedListener.onPrepared(mp);
				return;

			case MsgID.MEDIA_PLAYBACK_COMPLETE:
				Log.d(TAG, "MEDIA_PLAYBACK_COMPLETE is received");
				if (mCompletionListener != null)
					mCompletionListener.onCompletion(mp);
				return;

			case MsgID.MEDIA_SEEK_COMPLETE:
				Log.d(TAG, "MEDIA_SEEK_COMPLETE is received");
				if (mSeekCompleteListener != null)
					mSeekCompleteListener.onSeekComplete(mp);
				return;

			case MsgID.MEDIA_SET_VIDEO_SIZE:
				Log.d(TAG, "MEDIA_SET_VIDEO_SIZE is received");
				if (mVideoSizeChangedListener != null) {
					mVideoSizeChangedListener.onVideoSizeChanged(mp, msg.arg1,
							msg.arg2);
				}
				return;

			case MsgID.MEDIA_BUFFERING_UPDATE:
				if (mBufferingUpdateListener != null) {
					mBufferingUpdateListener
							.onBufferingUpdate(mp, msg.arg1);
				}
				return;

			case MsgID.MEDIA_ERROR:
				Log.d(TAG, "Error: (arg1 = " + msg.arg1 + ", arg2 = "
						+ msg.arg2 + ")");
				// An error that the listener does not claim becomes a queued completion. Because
				// it is queued, the buffering reset below reaches the listener before onCompletion
				// does.
				boolean error_was_handled = false;
				if (mErrorListener != null) {
					error_was_handled = mErrorListener.onError(mp, msg.arg1,
							msg.arg2);
				}
				if (!error_was_handled) {
					this.sendEmptyMessage(MsgID.MEDIA_PLAYBACK_COMPLETE);
				}
				// an error also reports buffering as restarted
			case MsgID.MEDIA_INFO_START_LOADING:
				Log.d(TAG, "MEDIA_INFO_START_LOADING is received");
				if (mBufferingUpdateListener != null) {
					mBufferingUpdateListener
							.onBufferingUpdate(mp, 0);
				}
				return;
			case MsgID.MEDIA_INFO_END_LOADING:
				Log.d(TAG, "MEDIA_INFO_END_LOADING is received");
				if (mBufferingUpdateListener != null) {
					mBufferingUpdateListener
							.onBufferingUpdate(mp, 100);
				}
				return;

			// Native codes 701 and 702 are reported as the framework MediaPlayer buffering info
			// constants, with extra 0.
			case MsgID.MEDIA_INFO_BUFFERING_START:
				if (mInfoListener != null) {
					mInfoListener.onInfo(mp,
							MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
				}
				return;
			case MsgID.MEDIA_INFO_BUFFERING_END:
				if (mInfoListener != null) {
					mInfoListener.onInfo(mp,
							MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
				}
				return;

			case MsgID.MEDIA_NOP: // interface test message - ignore
				break;

			default:
				Log.e(TAG, "Unknown message tyupe " + msg.what);
			}
		}
	}

	@Override
	public void setOnPreparedListener(OnPreparedListener listener) {
		mPreparedListener = listener;
	}

	@Override
	public void setOnCompletionListener(OnCompletionListener listener) {
		mCompletionListener = listener;
	}

	@Override
	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
		mBufferingUpdateListener = listener;
	}

	@Override
	public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
		mSeekCompleteListener = listener;
	}

	@Override
	public void setOnVideoSizeChangedListener(
			OnVideoSizeChangedListener listener) {
		mVideoSizeChangedListener = listener;
	}

	@Override
	public void setOnErrorListener(OnErrorListener listener) {
		mErrorListener = listener;
	}

	@Override
	public void setOnInfoListener(OnInfoListener listener) {
		mInfoListener = listener;
	}

	/*************************************************************************
	 * class methods:
	 ************************************************************************/
	public static native void registerAVcodec() throws RuntimeException;

	/**
	 * This is static and synchronized, so concurrent calls serialize on the class lock and no
	 * player instance is needed.
	 */
	public static synchronized native int getFileDuration(String filePath)
			throws RuntimeException;

	private static final native void native_init() throws RuntimeException;

	private static final native void native_set_egl_path(String eglPath)
			throws RuntimeException;

	private native int native_suspend_resume(boolean isSuspend);

	private final native void native_setup(Object mediaplayer_this);

	private final native void native_finalize();

	// object methods:
	public SoftMediaPlayer() {
		// The calling thread's looper is preferred so events come back to the creating thread;
		// otherwise the main looper is used.
		Looper looper;
		if ((looper = Looper.myLooper()) != null) {
			mEventHandler = new EventHandler(this, looper);
		} else if ((looper = Looper.getMainLooper()) != null) {
			mEventHandler = new EventHandler(this, looper);
		} else {
			mEventHandler = null;
		}

		// A codec registration failure is only logged, and construction still goes on to
		// native_setup.
		try {
			new RegisterCodec();
		} catch (Exception err) {
			Log.w(TAG, "Error: failed to register codecs!");
		}

		// Wrapping this in a WeakReference matches the cast in postEventFromNative, which drops
		// events once the player has been collected.
		native_setup(new WeakReference<SoftMediaPlayer>(this));
	}

	public native void setAudioStreamType(int streamtype);

	public native void setHttpUserAgent(String userAgent) throws IOException,
			IllegalArgumentException, SecurityException, IllegalStateException;

	public native void setVideoOrientation(int orientation)
			throws IllegalStateException;

	public native void changeVideoSize(int nWidth, int nHeight)
			throws IllegalStateException;

	public native int getDataSourceSpeed() throws IllegalStateException;

	@Override
	public native void setDataSource(String path) throws IOException,
			IllegalArgumentException, SecurityException, IllegalStateException;

	@Override
	public void setDisplay(SurfaceHolder sh) {
		// The holder is also given to EGLUtil, and a null holder clears the native surface.
		mSurfaceHolder = sh;
		EGLUtil.setSurfaceHolder(mSurfaceHolder);

		if (mSurfaceHolder != null) {
			// The RGB_565 format is set on the holder before its surface is taken and passed to
			// native code.
			mSurfaceHolder.setFormat(PixelFormat.RGB_565);
			mSurface = mSurfaceHolder.getSurface();
		} else {
			mSurface = null;
		}
		_setVideoSurface(mSurface);
		updateSurfaceScreenOn();
	}

	private native void _setVideoSurface(Surface surface);

	/**
	 * Keep-screen-on is true only when the client asked for it and playback is active. For
	 * example, screenOn true with a paused player gives false. Without a holder, nothing changes.
	 */
	private void updateSurfaceScreenOn() {
		if (mSurfaceHolder != null) {
			mSurfaceHolder.setKeepScreenOn(mScreenOnWhilePlaying
					&& mStayAwake);
		}
	}

	@Override
	public native void prepare() throws IOException, IllegalStateException;

	@Override
	public native void prepareAsync() throws IllegalStateException;

	@Override
	public void start() throws IllegalStateException {
		// The wake state changes before the native call, so if _start throws, the lock and the
		// screen flag stay as already set.
		stayAwake(true);
		_start();
	}

	private native void _start() throws IllegalStateException;

	@Override
	public void stop() throws IllegalStateException {
		stayAwake(false);
		_stop();
	}

	private native void _stop() throws IllegalStateException;

	@Override
	public void pause() throws IllegalStateException {
		stayAwake(false);
		_pause();
	}

	private native void _pause() throws IllegalStateException;

	@Override
	public void setScreenOnWhilePlaying(boolean screenOn) {
		// Only a real change touches the holder.
		if (mScreenOnWhilePlaying != screenOn) {
			mScreenOnWhilePlaying = screenOn;
			updateSurfaceScreenOn();
		}
	}

	@Override
	public native void seekTo(int msec) throws IllegalStateException;

	@Override
	public native int getCurrentPosition();

	@Override
	public native boolean isPlaying();

	public native boolean isSeeking();

	@Override
	public native int getVideoWidth();

	@Override
	public native int getVideoHeight();

	@Override
	public native int getDuration();

	@Override
	public void release() {
		// The wake lock is let go before the native release. Clearing the listeners means messages
		// still queued on the handler find no listener to call.
		stayAwake(false);
		updateSurfaceScreenOn();
		mPreparedListener = null;
		mBufferingUpdateListener = null;
		mCompletionListener = null;
		mSeekCompleteListener = null;
		mErrorListener = null;
		mVideoSizeChangedListener = null;
		mInfoListener = null;
		_release();
	}

	private native void _release();

	@Override
	public void reset() {
		// Unlike release, reset keeps every listener.
		stayAwake(false);
		_reset();
	}

	private native void _reset();

	@Override
	protected void finalize() {
		// Native teardown runs when the player is garbage-collected, separately from release.
		native_finalize();
	}

	/**
	 * The wake lock is left alone while mWakeLock is null. The isHeld checks keep acquire and
	 * release balanced when called repeatedly. The surface is kept on while playing when the
	 * client asked for it.
	 */
	private void stayAwake(boolean awake) {
		if (mWakeLock != null) {
			if (awake && !mWakeLock.isHeld()) {
				mWakeLock.acquire();
			} else if (!awake && mWakeLock.isHeld()) {
				mWakeLock.release();
			}
		}
		// mStayAwake records the requested state even with no wake lock, because the
		// keep-screen-on flag depends on it.
		mStayAwake = awake;
		updateSurfaceScreenOn();
	}

	/**
	 * EventHandler dispatches codes 0 to 5, 100, 701, 702, 1003 and 1004. The native codes 1000,
	 * 1001, 1005 to 1009, 1030 and 1031 are rewritten into those by postEventFromNative.
	 */
	private class MsgID {
		public static final int MEDIA_NOP = 0; // interface test message
		public static final int MEDIA_PREPARED = 1;
		public static final int MEDIA_PLAYBACK_COMPLETE = 2;
		public static final int MEDIA_BUFFERING_UPDATE = 3;
		public static final int MEDIA_SEEK_COMPLETE = 4;
		public static final int MEDIA_SET_VIDEO_SIZE = 5;
		public static final int MEDIA_INFO = 200;
		public static final int MEDIA_ERROR = 100;

		public static final int MEIDA_INFO_UNKNOWN = 1;
		public static final int MEDIA_INFO_FRAMERATE_VIDEO = 900;
		public static final int MEDIA_INFO_FRAMERATE_AUDIO = 901;
		public static final int MEDIA_INFO_BAD_INTERLEAVING = 800;
		public static final int MEDIA_INFO_NOT_SEEKABLE = 801;
		public static final int MEIDA_INFO_METADATA_UPDATE = 802;
		public static final int MEDIA_INFO_VIDEO_TRACK_LAGGING = 700;
		public static final int MEDIA_INFO_BUFFERING_START = 701;
		public static final int MEDIA_INFO_BUFFERING_END = 702;

		public static final int MEDIA_INFO_PREPARED = 1000;
		public static final int MEDIA_INFO_COMPLETED = 1001;
		public static final int MEDIA_INFO_PLAYERROR = 1002;
		public static final int MEDIA_INFO_START_LOADING = 1003;
		public static final int MEDIA_INFO_END_LOADING = 1004;
		public static final int MEDIA_INFO_NETWORK_DISSCONNECTED = 1005;
		public static final int MEDIA_INFO_DATA_SOURCE_ERROR = 1006;
		public static final int MEDIA_INFO_PREPARE_ERROR = 1007;
		public static final int MEDIA_INFO_NETWORK_ERROR = 1008;
		public static final int MEDIA_INFO_SEEK_ERROR = 1009;

		public static final int MEDIA_INFO_SET_VIDEO_SIZE = 1030;
		public static final int MEDIA_INFO_BUFFERING_UPDATE = 1031;
	}

	@SuppressWarnings("unchecked")
	private static void postEventFromNative(Object mediaplayer_ref, int what,
			int arg1, int arg2, Object obj) {
		// The argument is the weak reference given to native_setup, and once the player is
		// collected the event is dropped.
		SoftMediaPlayer mp = ((WeakReference<SoftMediaPlayer>) mediaplayer_ref)
				.get();
		if (mp == null) {
			return;
		}

		// With no handler, no looper was found at construction and the event is lost.
		if (mp.mEventHandler != null) {
			// obtainMessage already fills what, arg1, arg2 and obj, so the cases below only
			// rewrite what, and for errors arg1.
			Message m = mp.mEventHandler.obtainMessage(what, arg1, arg2, obj);
			switch (m.what) {
			// Frame-rate codes are only logged here and are still sent as 900 or 901, which
			// EventHandler's default branch logs.
			case MsgID.MEDIA_INFO_FRAMERATE_VIDEO:
				Log.d(TAG, "Video frame rate: " + arg1);
				break;

			case MsgID.MEDIA_INFO_FRAMERATE_AUDIO:
				Log.d(TAG, "Audio frame rate: " + arg1);
				break;

			case MsgID.MEDIA_INFO_PREPARED:
				Log.d(TAG, "MEDIA_INFO_PREPARED is received");
				m.what = MsgID.MEDIA_PREPARED;
				break;

			case MsgID.MEDIA_INFO_COMPLETED:
				Log.d(TAG, "MEDIA_INFO_COMPLETED is received");
				m.what = MsgID.MEDIA_PLAYBACK_COMPLETE;
				break;
			case MsgID.MEDIA_INFO_SET_VIDEO_SIZE:
				Log.d(TAG, "MEDIA_INFO_SET_VIDEO_SIZE is received");
				m.what = MsgID.MEDIA_SET_VIDEO_SIZE;
				m.arg1 = arg1;
				m.arg2 = arg2;
				break;
			case MsgID.MEDIA_INFO_BUFFERING_UPDATE:
				Log.d(TAG, "MEDIA_INFO_BUFFERING_UPDATE is received");
				m.what = MsgID.MEDIA_BUFFERING_UPDATE;
				m.arg1 = arg1;
				m.arg2 = arg2;
				break;
			// Each native error becomes MEDIA_ERROR, with the native code moved to arg1 and arg2
			// kept. For example, native (1008, 0, 7) arrives as onError(mp, 1008, 7).
			case MsgID.MEDIA_INFO_NETWORK_DISSCONNECTED:
				Log.d(TAG, "MEDIA_INFO_NETWORK_DISSCONNECTED is received");
				m.what = MsgID.MEDIA_ERROR;
				m.arg1 = MsgID.MEDIA_INFO_NETWORK_DISSCONNECTED;
				break;
			// Code 1002 passes through unchanged, like every unlisted code, including 1003, 1004,
			// 701 and 702, which EventHandler handles directly.
			case MsgID.MEDIA_INFO_PLAYERROR:
				break;
			case MsgID.MEDIA_INFO_DATA_SOURCE_ERROR:
				Log.d(TAG, "MEDIA_INFO_DATA_SOURCE_ERROR is received");
				m.what = MsgID.MEDIA_ERROR;
				m.arg1 = MsgID.MEDIA_INFO_DATA_SOURCE_ERROR;
				break;
			case MsgID.MEDIA_INFO_PREPARE_ERROR:
				Log.d(TAG, "MEDIA_INFO_PREPARE_ERROR is received");
				m.what = MsgID.MEDIA_ERROR;
				m.arg1 = MsgID.MEDIA_INFO_PREPARE_ERROR;
				break;

			case MsgID.MEDIA_INFO_NETWORK_ERROR:
				Log.d(TAG, "MEDIA_INFO_NETWORK_ERROR is received");
				m.what = MsgID.MEDIA_ERROR;
				m.arg1 = MsgID.MEDIA_INFO_NETWORK_ERROR;
				break;

			case MsgID.MEDIA_INFO_SEEK_ERROR:
				Log.d(TAG, "MEDIA_INFO_SEEK_ERROR is received");
				m.what = MsgID.MEDIA_ERROR;
				m.arg1 = MsgID.MEDIA_INFO_SEEK_ERROR;
				break;
			}

			// Sending rather than calling moves delivery to the handler's looper thread, so this
			// method returns before any listener runs.
			mp.mEventHandler.sendMessage(m);
		}
	}
}
