/*
 * Wraps a replaceable inner player behind the standard MediaPlayer API, so callers drive one
 * object while playback runs on either a system player or a software player. The inner player is
 * built on the first setDataSource, from the type hint set beforehand. The proxy keeps its own
 * state in mMPState and checks each call against it in verifyState before delegating. Settings
 * made before the inner player exists (audio stream type, display holder, video size) are stored
 * and pushed to it during prepare or prepareAsync. Inner callbacks go through private listeners
 * that update the state and forward to the caller's listeners with the proxy as the source.
 */
package com.cyvolio.mediaplayer;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.SurfaceHolder;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class MediaPlayerProxy extends android.media.MediaPlayer {
	private static final String TAG = MediaPlayerProxy.class.getSimpleName();
	private OriginalMediaPlayer mInnerPlayer = null;
	private boolean isUseUPlayer = false;

	/**
	 * Holder kept even while no inner player exists, so the prepare paths can attach it later
	 * through setDisplay.
	 */
	private SurfaceHolder mHolder = null;
	private boolean mInnerDisplaySet = false; // whether
												// mInnerPlayer.setDisplay
												// have been
												// executed or not

	private int mMPState = 0;
	/**
	 * State to return to when a seek completes; seekTo copies mMPState here and the seek-complete
	 * callback restores it.
	 */
	private int mMPLastState = 0;
	private String mPath = null;
	/**
	 * -1 means no stream type has been requested; the prepare paths then apply STREAM_MUSIC.
	 */
	private int mAudioStreamType = -1;
	private int mVideoWidth = 0;
	private int mVideoHeight = 0;
	/**
	 * True once the stored width and height have reached the inner player; reset clears it so the
	 * next prepare pushes them again.
	 */
	private boolean mSetVideoSize = false;
	/**
	 * Read only in createInnerPlayer, so it must be set before setDataSource to affect which inner
	 * player is built.
	 */
	private MediaPlayerType mPlayerTypeHint = MediaPlayerType.MediaPlayer_Undefined;
	private OnBufferingUpdateListener mOuterBufferingUpdateListener = null;
	private OnCompletionListener mOuterCompletionListener = null;
	private OnErrorListener mOuterErrorListener = null;
	private OnInfoListener mOuterInfoListener = null;
	private OnPreparedListener mOuterPreparedListener = null;
	private OnSeekCompleteListener mOuterSeekCompleteListener = null;
	private OnVideoSizeChangedListener mOuterVideoSizeChangedListener = null;

	private static MediaPlayerProxy sPlayer = null;
	
	public MediaPlayerProxy() {
		mInnerPlayer = null;
		mHolder = null;
		mInnerDisplaySet = false;
		mPath = null;
		mMPState = MPS.IDLE;
		mMPLastState = MPS.IDLE;

		// Each construction runs the full capability probe, which reads the proc and sys files and
		// rewrites Config.allSupport.
		if (MediaPlayerProxy.isSoftPlayerSupported())
			LogOutput.log(TAG, "UPlayer is supported.");
		else
			LogOutput.log(TAG, "UPlyaer may not be supported.");
	}
	
	/**
	 * Each private listener below is registered on the inner player and passes the proxy, not the
	 * inner player, to the caller's listener.
	 */
	private OnBufferingUpdateListener mBufferingUpdateListener = new OnBufferingUpdateListener() {

		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			if (mOuterBufferingUpdateListener != null)
				mOuterBufferingUpdateListener.onBufferingUpdate(MediaPlayerProxy.this, percent);
		}

	};
	
	private OnCompletionListener mCompletionListener = new OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {
			LogOutput.log(TAG, "onCompletion in MediaPlayerProxy");
			mMPState = MPS.PLAYBACKCOMPLETED;
			// Without a caller listener the proxy releases itself here, so the state moves on to
			// END and the inner player is dropped.
			if (mOuterCompletionListener != null)
				mOuterCompletionListener.onCompletion(MediaPlayerProxy.this);
			else
				release();
		}

	};
	
	private OnErrorListener mErrorListener = new OnErrorListener() {

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			LogOutput.log(TAG, "Bug fix: Error received in MediaPlayerProxy");
			// The state becomes ERROR only when a caller listener exists and returns false; with
			// no caller listener the state is left unchanged.
			if (mOuterErrorListener != null) {
			    if(!mOuterErrorListener.onError(MediaPlayerProxy.this, what, extra)) {
	                mMPState = MPS.ERROR;
			    }
			}
			
			// The outer completion listener is notified after an error as well
			if (mOuterCompletionListener != null) {
                
                // The caller's completion listener is called directly, so mMPState is not set to
                // PLAYBACKCOMPLETED on this path.
                mOuterCompletionListener.onCompletion(MediaPlayerProxy.this);
		    }

            return false;
		}
	};
	
	private OnInfoListener mInfoListener = new OnInfoListener() {

		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			boolean r = false;
			if (mOuterInfoListener != null) {
				r = mOuterInfoListener.onInfo(MediaPlayerProxy.this, what, extra);
			}
			// False when no caller listener is set.
			return r;
		}

	};
	
	private OnPreparedListener mPreparedListener = new OnPreparedListener() {

		@Override
		public void onPrepared(MediaPlayer mp) {
			// Set before forwarding so a caller that calls start from onPrepared passes the START
			// check.
			mMPState = MPS.PREPARED;
			if (mOuterPreparedListener != null)
				mOuterPreparedListener.onPrepared(MediaPlayerProxy.this);
		}
		
	};
	
	private OnSeekCompleteListener mSeekCompleteListener = new OnSeekCompleteListener() {

		@Override
		public void onSeekComplete(MediaPlayer mp) {
			// For example, a seek started while STARTED returns the state to STARTED; seekTo
			// itself never sets SEEKING.
			mMPState = mMPLastState;
			if (mOuterSeekCompleteListener != null)
				mOuterSeekCompleteListener.onSeekComplete(MediaPlayerProxy.this);
		}
	
	};
	
	private OnVideoSizeChangedListener mVideoSizeChangedListener = new OnVideoSizeChangedListener() {

		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			if (mOuterVideoSizeChangedListener != null)
				mOuterVideoSizeChangedListener.onVideoSizeChanged(MediaPlayerProxy.this, width, height);
		}
		
	};
	
	private void createInnerPlayer() {
		// A player kept across reset is reused; after release the field is null and a new one is
		// built from the current hint.
		if (mInnerPlayer == null) {
		    PlayerChooser pc = new PlayerChooser(mPath);
		    // The single alternative added here accepts every path; its action builds the system
		    // player for MediaPlayer_System and the software player for any other hint, including
		    // Undefined.
		    pc.addAlternative(new PlayerChooser.PlayerAlternative() {

                @Override
                public boolean rule(String path) {
                    return true;
                }

                @Override
                public void action() {
                    if (mPlayerTypeHint == MediaPlayerType.MediaPlayer_System) {
                        mInnerPlayer = new SystemMediaPlayer();
                        isUseUPlayer = false;
                        LogOutput.log(TAG, "System MediaPlayer is created");
                    }
                    else {
                        mInnerPlayer = new SoftMediaPlayer();
                        isUseUPlayer = true;
                        LogOutput.log(TAG, "UMediaPlayer is created");
                    }
                    
                }
		        
		    }).decide();
		    
		    // Routes every inner callback through the proxy's listeners so state tracking happens
		    // before the caller is notified.
		    mInnerPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
			mInnerPlayer.setOnCompletionListener(mCompletionListener);
			mInnerPlayer.setOnErrorListener(mErrorListener);
			mInnerPlayer.setOnInfoListener(mInfoListener);
			mInnerPlayer.setOnPreparedListener(mPreparedListener);
			mInnerPlayer.setOnSeekCompleteListener(mSeekCompleteListener);
			mInnerPlayer.setOnVideoSizeChangedListener(mVideoSizeChangedListener);
		}
	}
	
	private void _release() {
		if (mInnerPlayer != null) {
			mInnerPlayer.release();
			// Nulling the field makes the next createInnerPlayer build a fresh inner player.
			mInnerPlayer = null;
		}
	}
	
	/**
	 * Values as computed: ERROR -1, UNINITIALIZED 0, IDLE 1, INITIALIZED 2, PREPARING 3, PREPARED
	 * 4, STARTED 5, PAUSED 6, STOPPED 7, END 8, PLAYBACKCOMPLETED 9, SEEKING 10; getState returns
	 * these numbers.
	 */
	public class MPS {
		public static final int ERROR = -1;
		public static final int UNINITIALIZED = 0;
		public static final int IDLE = UNINITIALIZED+1;
		public static final int INITIALIZED = UNINITIALIZED+2;
		public static final int PREPARING = UNINITIALIZED+3;
		public static final int PREPARED = IDLE+3;
		public static final int STARTED = IDLE+4;
		public static final int PAUSED = IDLE+5;
		public static final int STOPPED = IDLE+6;
		public static final int PLAYBACKCOMPLETED = IDLE+8;
		public static final int END = IDLE+7;
		public static final int SEEKING = 10;
	}
	
	/**
	 * Codes used only as switch keys in verifyState; RELEASE and RESET have no case and so never
	 * throw.
	 */
	private class MPAction {
		public static final int GETCURRENTPOSITION = 30;
		public static final int GETDURATION = 35;
		public static final int GETVIDEOHEIGHT = 40;
		public static final int GETVIDEOWIDTH = 45;
		public static final int ISPLAYING = 50;
		public static final int PAUSE = 55;
		public static final int PREPARE = 60;
		public static final int PREPAREASYNC = 65;
		public static final int RELEASE = 70;
		public static final int RESET = 75;
		public static final int SEEKTO = 80;
		public static final int SETAUDIOSTREAMTYPE = 85;
		public static final int SETDATASOURCE = 90;
		public static final int START = 95;
		public static final int STOP = 100;
	}

	public enum MediaPlayerType {
		MediaPlayer_Undefined,
		MediaPlayer_System,
		MediaPlayer_SoftPlayer
	}

	
	/**
	 * r marks the current state as forbidden for the action; states not named in a case pass, so
	 * for example START is rejected from IDLE, INITIALIZED, STOPPED or ERROR but accepted from
	 * PREPARED, PAUSED or PREPARING.
	 */
	private void verifyState(int action) throws IllegalStateException {
		boolean r = false;
		switch (action) {
		case MPAction.GETCURRENTPOSITION:
		{
			if (mMPState == MPS.ERROR)
				r = true;
		}
		break;
		case MPAction.GETDURATION:
		{
			if (mMPState == MPS.IDLE
				|| mMPState == MPS.INITIALIZED
				|| mMPState == MPS.ERROR
				|| mMPState == MPS.END)
				r = true;
		}
		break;
		case MPAction.GETVIDEOHEIGHT:
		{
			if (mMPState == MPS.ERROR)
				r = true;
		}
		break;
		case MPAction.GETVIDEOWIDTH:
		{
			if (mMPState == MPS.ERROR)
				r = true;
		}
		break;
		case MPAction.ISPLAYING:
		{
			if (mMPState == MPS.ERROR)
				r = true;
		}
		break;
		case MPAction.PAUSE:
		{
			if (mMPState == MPS.IDLE
				|| mMPState == MPS.INITIALIZED
				|| mMPState == MPS.STOPPED
				|| mMPState == MPS.PREPARED
				|| mMPState == MPS.PLAYBACKCOMPLETED
				|| mMPState == MPS.ERROR)
				r = true;	
		}
		break;
		case MPAction.PREPARE:
		{
			// Prepare is accepted only from INITIALIZED or STOPPED; calling it again once PREPARED
			// (4) throws.
			if (mMPState != MPS.INITIALIZED
				&& mMPState != MPS.STOPPED)
				r = true;
		}
		break;
		case MPAction.PREPAREASYNC:
		{
			if (mMPState != MPS.INITIALIZED
				&& mMPState != MPS.STOPPED)
				r = true;
		}
		break;
		case MPAction.SEEKTO:
		{
			if (mMPState == MPS.IDLE
				|| mMPState == MPS.INITIALIZED
				|| mMPState == MPS.STOPPED
				|| mMPState == MPS.ERROR)
				r = true;
		}
		break;
		case MPAction.SETAUDIOSTREAMTYPE:
		{
			if (mMPState == MPS.ERROR)
				r = true;
		}
		break;
		case MPAction.SETDATASOURCE:
		{
			// A data source can be set only from IDLE, so after release (END) the proxy rejects
			// it, while reset makes it usable again.
			if (mMPState != MPS.IDLE)
				r = true;
		}
		break;
		case MPAction.START:
		{
			if (mMPState == MPS.IDLE
				|| mMPState == MPS.INITIALIZED
				|| mMPState == MPS.STOPPED
				|| mMPState == MPS.ERROR)
				r = true;
		}
		break;
		case MPAction.STOP:
		{
			if (mMPState == MPS.IDLE
				|| mMPState == MPS.INITIALIZED
				|| mMPState == MPS.ERROR)
				r = true;
		}
		break;
		default:{}
		}
		
		if (r) {
			// Thrown without a message.
			throw new IllegalStateException();
		}
	}
	
	public boolean isUseSoftPlayer() {
        return isUseUPlayer;
    }

    public void setPlayerTypeHint(MediaPlayerType type) {
        mPlayerTypeHint = type;
    }
	public int getState() {
		return mMPState;
	}
	
	/**
	 * With no inner player the size is only stored; the flag stays false so the next prepare
	 * applies it once.
	 */
	public void changeVideoSize(int vw, int vh) throws IllegalStateException {
		if (mInnerPlayer != null) {
			mInnerPlayer.changeVideoSize(vw, vh);
			mSetVideoSize = true;
		}
		else
		{
			mSetVideoSize = false;
			mVideoHeight = vh;
			mVideoWidth = vw;
		}
	}

	@Override
	public boolean isLooping() {
		// IDLE short-circuits to false because no inner player may exist yet.
		return mMPState == MPS.IDLE ? false: mInnerPlayer.isLooping();
	}

	@Override
	public int getCurrentPosition() throws IllegalStateException {
		verifyState(MPAction.GETCURRENTPOSITION);
		
		// Returns 0 while IDLE or before an inner player exists, instead of delegating.
		return mMPState == MPS.IDLE || mInnerPlayer == null ? 0: mInnerPlayer.getCurrentPosition();
	}

	@Override
	public int getDuration() throws IllegalStateException {
		verifyState(MPAction.GETDURATION);
		return mInnerPlayer.getDuration();
	}

	@Override
	public int getVideoWidth() throws IllegalStateException {
		verifyState(MPAction.GETVIDEOWIDTH);
		return mMPState == MPS.IDLE ? 0: mInnerPlayer.getVideoWidth();
	}

	@Override
	public int getVideoHeight() throws IllegalStateException {
		verifyState(MPAction.GETVIDEOHEIGHT);
		return mMPState == MPS.IDLE ? 0: mInnerPlayer.getVideoHeight();
	}

	@Override
	public boolean isPlaying() throws IllegalStateException {
		verifyState(MPAction.ISPLAYING);
		return mMPState == MPS.IDLE || mInnerPlayer == null ? false : mInnerPlayer.isPlaying();
	}

	@Override
	public void pause() throws IllegalStateException {
		verifyState(MPAction.PAUSE);
		mInnerPlayer.pause();
		// Both fields are set so that a later seek completes back into PAUSED.
		mMPState = MPS.PAUSED;
		mMPLastState = MPS.PAUSED;
	}
	
	private void _prepare() {
		try {
			// -1 means no stream type was requested, so STREAM_MUSIC is applied instead.
			if (mAudioStreamType != -1) {
				mInnerPlayer.setAudioStreamType(mAudioStreamType);				
			}
			else {
				// The default type for prepare is STREAM_MUSIC.
				mInnerPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			}
			
			// Attach the surface to the inner player before preparing
			if (!mInnerDisplaySet)
				setDisplay(mHolder);
			
			// A size requested through changeVideoSize before the inner player existed is applied
			// once, here or in _prepareAsync. After that, the flag stops it from being pushed again
			// until reset clears it.
			if (!mSetVideoSize) {
			    mSetVideoSize = true;
			    mInnerPlayer.changeVideoSize(mVideoWidth, mVideoHeight);
			}
			
			// Keeps the screen on during playback through the inner player.
			mInnerPlayer.setScreenOnWhilePlaying(true);
			
			mInnerPlayer.prepare();
			
		} catch (Exception e) {
			// Every exception from these steps is reported through the proxy's own error listener
			// rather than thrown, so the caller sees it as an error callback.
			mErrorListener.onError(mInnerPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
		
		// The state is set to PREPARING after the call returns, unless a caught exception has put
		// it in ERROR through the error listener. PREPARED is set only by the prepared callback.
		if (mMPState != MPS.ERROR)
			mMPState = MPS.PREPARING;
	}
	
	@Override
	public void prepare() throws IOException, IllegalStateException {
		verifyState(MPAction.PREPARE);
		// Although IOException is declared, _prepare catches every exception, so failures reach
		// the caller only through the error and completion listeners.
		_prepare();
	}
	
	private void _prepareAsync() {
		try {
			if (mAudioStreamType != -1) {
				mInnerPlayer.setAudioStreamType(mAudioStreamType);				
			}
			else {
				// The default type for prepare is STREAM_MUSIC.
				mInnerPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			}
			
			// Attach the surface to the inner player before preparing
			if (!mInnerDisplaySet)
				setDisplay(mHolder);
			
			// The size kept by changeVideoSize is applied here as in _prepare.
			if (!mSetVideoSize) {
			    mSetVideoSize = true;
			    mInnerPlayer.changeVideoSize(mVideoWidth, mVideoHeight);
			}
			mInnerPlayer.setScreenOnWhilePlaying(true);
			mInnerPlayer.prepareAsync();
		} catch (Exception e) {
			mErrorListener.onError(mInnerPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
		
		// Same rule as _prepare: PREPARING unless the caught failure moved the state to ERROR.
		if (mMPState != MPS.ERROR)
			mMPState = MPS.PREPARING;
	}

	@Override
	public void prepareAsync() throws IllegalStateException {
		verifyState(MPAction.PREPAREASYNC);
		_prepareAsync();
	}

	@Override
	public void release() {
		
		_release();

		// Both state fields become END; createInnerPlayer will run again only after a reset
		// returns the proxy to IDLE.
		mMPState = MPS.END;
		mMPLastState = MPS.END;
		
		sPlayer = null;
	}

	@Override
	public void reset() {
		// The inner player is kept and only reset; the stored stream type and path stay set and
		// carry into the next prepare.
		if (mInnerPlayer != null)
			mInnerPlayer.reset();
		// Clearing these flags makes the next prepare reattach the display and push the stored
		// video size again.
		mInnerDisplaySet = false;
		mSetVideoSize = false;
		mMPState = MPS.IDLE;
		mMPLastState = MPS.IDLE;
	}

	@Override
	public void seekTo(int msec) throws IllegalStateException {
		// Accepted from PREPARED, STARTED, PAUSED and PLAYBACKCOMPLETED, among the named states.
		verifyState(MPAction.SEEKTO);
		mInnerPlayer.seekTo(msec);
		// Recorded after the inner call so the seek-complete callback can restore the state in
		// effect when the seek began.
		mMPLastState = mMPState;
	}

	@Override
	public void setAudioStreamType(int streamtype)
			throws IllegalStateException {
		// Rejected only in ERROR.
		verifyState(MPAction.SETAUDIOSTREAMTYPE);
		
		// While IDLE there may be no inner player yet, so the type is stored and applied during
		// prepare. Set later, it is stored as well, so that prepare applies it again.
		if (mMPState == MPS.IDLE) {
			mAudioStreamType = streamtype;
		}
		else {
			mAudioStreamType = streamtype;
			mInnerPlayer.setAudioStreamType(streamtype);
		}
	}
	
	
	

	public int getDataSourceSpeed() throws IllegalStateException {
	    // Delegates directly, so it needs an inner player, which exists only after setDataSource.
	    return mInnerPlayer.getDataSourceSpeed();
	}

	@Override
	public void setDisplay(SurfaceHolder sh) {
		mHolder = sh;
		LogOutput.log(TAG, "call setDisplay mInnerPlayer:"+mInnerPlayer + " mHolder:"+ mHolder);
		if (mInnerPlayer != null && mHolder != null) {
			LogOutput.log(TAG, "set");

			// The software player gets a normal surface on API 11 and later; the system player, or
			// any player below API 11, gets a push-buffers surface.
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && isUseUPlayer) {
				LogOutput.log(TAG, "<********> SURFACE_TYPE_NORMAL");
				mHolder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
			}
			else
			{
				LogOutput.log(TAG, "<********> SURFACE_TYPE_PUSH_BUFFERS");
				mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			}
			
			LogOutput.log(TAG, "<********> mInnerPlayer.setDisplay(mHolder)");
			mInnerPlayer.setDisplay(mHolder);
			// Marks the holder as attached so the prepare paths do not call setDisplay again.
			mInnerDisplaySet = true;
		}
		// A null holder detaches the inner player's display but leaves mInnerDisplaySet unchanged.
		if (mInnerPlayer != null && mHolder == null) {
			mInnerPlayer.setDisplay(null);
		}
	}
	
	@Override
	public void setDataSource(String path)
			throws IllegalStateException, IllegalArgumentException,
			SecurityException, IOException {
		verifyState(MPAction.SETDATASOURCE);
		mPath = path;
		// The inner player must exist before its setDataSource call, and it is built from mPath
		// and the current type hint.
		createInnerPlayer();
		mInnerPlayer.setDataSource(mPath);
		// Only mMPState changes here; PREPARED is reached later through the prepared callback.
		mMPState = MPS.INITIALIZED;
		mMPLastState = MPS.INITIALIZED;
	}

	@Override
	public void start() throws IllegalStateException {
		verifyState(MPAction.START);
		mInnerPlayer.start();
		mMPState = MPS.STARTED;
		mMPLastState = MPS.STARTED;
	}

	@Override
	public void stop() throws IllegalStateException {
		verifyState(MPAction.STOP);
		mInnerPlayer.stop();
   	 	// Rejected from IDLE, INITIALIZED and ERROR; both fields become STOPPED, which prepare
   	 	// accepts again.
   	 	mMPState = MPS.STOPPED;
   	 	mMPLastState = MPS.STOPPED;

	}

	@Override
	public void setOnBufferingUpdateListener(
			OnBufferingUpdateListener listener) {
		mOuterBufferingUpdateListener = listener;
	}

	@Override
	public void setOnCompletionListener(OnCompletionListener listener) {
		// Leaving this null makes playback completion release the proxy.
		mOuterCompletionListener = listener;
	}

	@Override
	public void setOnErrorListener(OnErrorListener listener) {
		mOuterErrorListener = listener;

	}

	@Override
	public void setOnInfoListener(OnInfoListener listener) {
		mOuterInfoListener = listener;

	}

	@Override
	public void setOnPreparedListener(OnPreparedListener listener) {
		mOuterPreparedListener = listener;

	}

	@Override
	public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
		mOuterSeekCompleteListener = listener;

	}

	@Override
	public void setOnVideoSizeChangedListener(
			OnVideoSizeChangedListener listener) {
		mOuterVideoSizeChangedListener = listener;

	}
	
	/**
	 * Returns true only for an armeabi-v7a primary ABI, a NEON entry in the cpuinfo features line,
	 * and a cpu0 maximum frequency of at least 800 MHz, and stores the result in
	 * Config.allSupport.
	 */
	public static boolean isSoftPlayerSupported() {

		boolean support = false;
		boolean has_neon = false;
		boolean is_armv7a = false;
		int cpu_f = 0;
		
		LogOutput.log(TAG, "--------------------------------------------");
		LogOutput.log(TAG, "CPU_ABI: "+ Build.CPU_ABI);
		LogOutput.log(TAG, "CPU_ABI2: "+ Build.CPU_ABI2);
		
		String abi = Build.CPU_ABI;
		
		abi = abi.toLowerCase();
		support = abi.equals("armeabi-v7a");
		is_armv7a = support;
		
		// This early return comes before Config.allSupport is written, so that field keeps its
		// earlier value on API levels below 8.
		if (Build.VERSION.SDK_INT < 8) {
			LogOutput.log(TAG, "Android version is less than 2.2, not supported by Uplayer!!");
			return false;
		}
		
		String filename = "/proc/cpuinfo";
		String strLine = "";
		String all = "";
		
		try {
			BufferedReader bufferedReader = new BufferedReader(
				new FileReader(filename));

			
			if (bufferedReader != null) {
				while ((strLine = bufferedReader.readLine()) != null) {
					all += strLine + "\n";
					String strUp = strLine.toUpperCase();
					// Each FEATURES line overwrites has_neon, so the last such line in the file
					// decides.
					if (strUp.startsWith("FEATURES")) {
						int index = strUp.indexOf(':');
						if ( -1 != index) {
							if ( -1 != strUp.substring(index + 1).indexOf("NEON")) {
								has_neon = true;
							}
							else {
								has_neon = false;
							}
						}
					}
				}
			}
			
			bufferedReader.close();
			
			filename = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
			
			BufferedReader bufferedReader1 = new BufferedReader(
					new FileReader(filename));
			
			// The sysfs cpuinfo_max_freq file holds the frequency in kHz on a single line.
			strLine = bufferedReader1.readLine();
			if (strLine != null) {
				strLine = strLine.trim();
				cpu_f = Integer.parseInt(strLine);
				all += "cpu0 max frequency: " + strLine;
			}
			
			bufferedReader1.close();
			
		} catch (IOException e) {
		}
		LogOutput.log(TAG, all);
		
		// Round the frequency up before comparing
		cpu_f = (cpu_f+999);
		
		// For example, 799001 kHz plus 999 gives 800000, and dividing by 1000 gives 800, which
		// passes; 799000 gives 799 and fails.
		Config.allSupport = (cpu_f/1000 >= 800) && is_armv7a && has_neon ? true:
				   false;
		
		support = Config.allSupport;
		return support;

	}
	
}
