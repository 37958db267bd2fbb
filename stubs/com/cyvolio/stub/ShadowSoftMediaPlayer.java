/*
 * Stand-in (not part of the app): the native software decoder and renderer of SoftMediaPlayer as a Robolectric shadow.
 * It decodes nothing: it knows each source's length from the media info the host registers for
 * Robolectric's MediaPlayer, keeps a play clock on the main looper's (simulated) time, and reports
 * prepare, seek, completion and errors through SoftMediaPlayer.postEventFromNative with the native codes.
 * It extends ShadowMediaPlayer so the platform constructor and the members SoftMediaPlayer inherits
 * keep Robolectric's behaviour.
 */
package com.cyvolio.stub;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import com.cyvolio.mediaplayer.SoftMediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

@Implements(value = SoftMediaPlayer.class, isInAndroidSdk = false)
public class ShadowSoftMediaPlayer extends ShadowMediaPlayer {
    // native event codes (SoftMediaPlayer.MsgID)
    private static final int INFO_PREPARED = 1000;
    private static final int INFO_COMPLETED = 1001;
    private static final int INFO_DATA_SOURCE_ERROR = 1006;
    private static final int SEEK_COMPLETE = 4;

    @RealObject
    private SoftMediaPlayer mReal;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Object mWeakRef;
    private String mPath;
    private int mDuration = -1;
    private boolean mPlaying;
    private boolean mSeeking;
    private int mPosition;
    private long mStartedAt;

    private final Runnable mCompletion = new Runnable() {
        @Override
        public void run() {
            mPosition = mDuration;
            mPlaying = false;
            post(INFO_COMPLETED, 0, 0);
        }
    };

    @Implementation
    protected static void native_init() {
    }

    @Implementation
    public static void registerAVcodec() {
    }

    @Implementation
    protected static int getFileDuration(String filePath) {
        MediaInfo info = ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(filePath));
        return info == null ? -1 : info.duration;
    }

    @Implementation
    protected static void native_set_egl_path(String eglPath) {
    }

    @Implementation
    protected void native_setup(Object weakRef) {
        mWeakRef = weakRef;
        setNativeContext(System.identityHashCode(mReal) | 1);
    }

    @Implementation
    protected void native_finalize() {
    }

    @Implementation
    protected int native_suspend_resume(boolean isSuspend) {
        return 0;
    }

    @Implementation
    public void setAudioStreamType(int streamtype) {
    }

    @Implementation
    public void setHttpUserAgent(String userAgent) {
    }

    @Implementation
    public void setVideoOrientation(int orientation) {
    }

    @Implementation
    public void changeVideoSize(int width, int height) {
    }

    @Implementation
    public int getDataSourceSpeed() {
        return 0;
    }

    @Implementation
    public void setDataSource(String path) {
        mPath = path;
    }

    @Implementation
    protected void _setVideoSurface(Surface surface) {
    }

    /**
     * Unlike Android's MediaPlayer.prepare, which returns only once the source is prepared, this
     * returns at once, and the prepared or error event arrives later on the main looper, after the
     * preparation delay registered for the source.
     */
    @Implementation
    public void prepare() {
        prepareAsync();
    }

    /** Opens the source after the registered preparation delay; an unknown source is a data source error. */
    @Implementation
    public void prepareAsync() {
        final MediaInfo info = mPath == null ? null : ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(mPath));
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (info == null) {
                    post(INFO_DATA_SOURCE_ERROR, 0, 0);
                } else {
                    mDuration = info.duration;
                    mPosition = 0;
                    post(INFO_PREPARED, 0, 0);
                }
            }
        }, info == null ? 0 : info.getPreparationDelay());
    }

    @Implementation
    protected void _start() {
        if (!mPlaying && mDuration >= 0) {
            mPlaying = true;
            mStartedAt = SystemClock.uptimeMillis();
            mHandler.postDelayed(mCompletion, mDuration - mPosition);
        }
    }

    @Implementation
    protected void _pause() {
        mPosition = getCurrentPosition();
        mPlaying = false;
        mHandler.removeCallbacks(mCompletion);
    }

    /**
     * Only pauses here and keeps the position, so a later start plays on without a new prepare,
     * whereas Android's MediaPlayer needs prepare again after stop before start.
     */
    @Implementation
    protected void _stop() {
        _pause();
    }

    @Implementation
    public void seekTo(int msec) {
        boolean playing = mPlaying;
        _pause();
        mPosition = Math.max(0, Math.min(msec, mDuration));
        mSeeking = true;
        if (playing) {
            _start();
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mSeeking = false;
                post(SEEK_COMPLETE, 0, 0);
            }
        });
    }

    @Implementation
    public int getCurrentPosition() {
        if (!mPlaying) {
            return mPosition;
        }
        return (int) Math.min(mDuration, mPosition + SystemClock.uptimeMillis() - mStartedAt);
    }

    @Implementation
    public boolean isPlaying() {
        return mPlaying;
    }

    @Implementation
    public boolean isSeeking() {
        return mSeeking;
    }

    /**
     * Fixed 0 in this stub for any source, whereas Android's MediaPlayer gives 0 only when there
     * is no video or its size is not yet known.
     */
    @Implementation
    public int getVideoWidth() {
        return 0;
    }

    @Implementation
    public int getVideoHeight() {
        return 0;
    }

    @Implementation
    public int getDuration() {
        return mDuration;
    }

    @Implementation
    protected void _release() {
        _reset();
        setNativeContext(0);
    }

    @Implementation
    protected void _reset() {
        mHandler.removeCallbacksAndMessages(null);
        mPlaying = false;
        mSeeking = false;
        mPosition = 0;
        mDuration = -1;
        mPath = null;
    }

    private void setNativeContext(int value) {
        try {
            Field f = SoftMediaPlayer.class.getDeclaredField("mNativeContext");
            f.setAccessible(true);
            f.setInt(mReal, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls the player's postEventFromNative as the native library does. */
    private void post(int what, int arg1, int arg2) {
        try {
            Method m = SoftMediaPlayer.class.getDeclaredMethod("postEventFromNative", Object.class, int.class,
                    int.class, int.class, Object.class);
            m.setAccessible(true);
            m.invoke(null, mWeakRef, what, arg1, arg2, null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
