package com.cyvolio.xunleitv.vodplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyvolio.downloadprovider.member.login.LoginHelper;
import com.cyvolio.downloadprovider.service.CloudTaskInfo;
import com.cyvolio.mediaplayer.MediaPlayerProxy;
import com.cyvolio.xunleitv.AppHost;
import com.cyvolio.xunleitv.MainActivity;
import com.cyvolio.xunleitv.R;
import com.cyvolio.xunleitv.commonview.dialog.XLAlarmDialog;
import com.cyvolio.xunleitv.vod.protocol.VodInfo;
import com.cyvolio.xunleitv.vodplayer.protocol.EpisodeInfo;
import com.cyvolio.xunleitv.vodplayer.ui.VodPlayerView;
import com.cyvolio.xunleitv.vodplayer.urlpush.UrlPushInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** The player's jobs from where the app starts them, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class VideoPlayerActivityTest {
    static final String HISTORY = "/mnt/sdcard/2.flv";
    /** An offline task of tvuser (lixian.json); the stand-in answers its play URL on the VOD media host. */
    static final String GCID = "65735EE81701FEDFE333D4AABC5635636A19A9B5";
    static final String VOD_URL = "http://vod.stub.local/media/" + GCID + ".mp4";

    private Context app;

    @Before
    public void setUp() {
        AppHost.startServers();
        AppHost.startApp();
        app = RuntimeEnvironment.getApplication();
        AppHost.addMedia(HISTORY, 60000);
        AppHost.addMedia(VOD_URL, 60000);
        network(ConnectivityManager.TYPE_WIFI);
    }

    static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
                true, NetworkInfo.State.CONNECTED));
    }

    static void login() {
        LoginHelper.getInstance().userLogin("tvuser", "tvpass123");
        AppHost.waitUntil("login", new BooleanSupplier() {
            public boolean getAsBoolean() {
                return LoginHelper.getInstance().isLogged();
            }
        });
    }

    /** Opens the player the way the app's entry points do and builds it. */
    VideoPlayerActivity open(Runnable entry) {
        entry.run();
        return (VideoPlayerActivity) AppHost.next(null);
    }

    VideoPlayerActivity openLocal(final String path) {
        return open(new Runnable() {
            public void run() {
                VideoPlayerFace.getInstance().startVodPlayFromLocal(app, path);
            }
        });
    }

    /** The window system's part: the player's surface is created. */
    static void surfaceCreated(VideoPlayerActivity player) {
        VodPlayerView view = (VodPlayerView) player.findViewById(R.id.vod_player_layout);
        ShadowSurfaceView.FakeSurfaceHolder holder = (ShadowSurfaceView.FakeSurfaceHolder) view.getSurfaceHolder();
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
            cb.surfaceCreated(holder);
        }
        AppHost.idle();
    }

    static void waitPlaying(final VideoPlayerActivity player) {
        AppHost.waitUntil("playing", new BooleanSupplier() {
            public boolean getAsBoolean() {
                MediaPlayerProxy mp = mediaPlayer(player);
                return mp != null && mp.getState() == MediaPlayerProxy.MPS.STARTED;
            }
        });
    }

    static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static MediaPlayerProxy mediaPlayer(VideoPlayerActivity player) {
        return (MediaPlayerProxy) field(player, "mMediaPlayer");
    }

    static String playingUrl(VideoPlayerActivity player) {
        return (String) field(player, "mCurPlayingUrl");
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void key(Activity a, int keyCode) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        AppHost.idle();
    }

    static int savedPosition(String url) {
        EpisodeInfo ep = new EpisodeInfo();
        ep.mUrl = url;
        return VideoPlayerFace.getInstance().loadPlayHistory(ep);
    }

    @Test
    public void historyTilePlaysTheLocalFileAndOtherSuffixesPlayToo() {
        MainActivity main = AppHost.launch();
        main.findViewById(R.id.view8).performClick();
        VideoPlayerActivity player = (VideoPlayerActivity) AppHost.next(main);
        assertEquals("2", text(player, R.id.vod_player_tv_title));
        surfaceCreated(player);
        assertEquals(MediaPlayerProxy.MPS.STARTED, mediaPlayer(player).getState());
        assertEquals(HISTORY, playingUrl(player));
        assertFalse("this host has no soft player", mediaPlayer(player).isUseSoftPlayer());
        assertEquals("00:01:00", text(player, R.id.vod_player_tv_time_total));
        AppHost.idleFor(1500);
        assertTrue(mediaPlayer(player).getCurrentPosition() >= 1500);

        AppHost.addMedia("/mnt/sdcard/movie.mkv", 30000);
        VideoPlayerActivity mkv = openLocal("/mnt/sdcard/movie.mkv");
        surfaceCreated(mkv);
        assertEquals(MediaPlayerProxy.MPS.STARTED, mediaPlayer(mkv).getState());
        assertEquals("00:00:30", text(mkv, R.id.vod_player_tv_time_total));
    }

    @Test
    public void cloudRecordOfflineTaskAndPushedUrlPlayTheirUrl() {
        login();
        final VodInfo vod = new VodInfo("http://cdn-src.example/media/f493ba5bb32f.mp4", "流浪地球.mp4");
        vod.src_url = vod.url;
        vod.gcid = GCID;
        vod.cid = "F493BA5BB32F99E48F7DDC5B59F2AC7C";
        vod.file_size = 1887436800L;
        VideoPlayerActivity cloud = open(new Runnable() {
            public void run() {
                VideoPlayerFace.getInstance().startVodPlayFromCloud(app, vod);
            }
        });
        surfaceCreated(cloud);
        waitPlaying(cloud);
        assertEquals(VOD_URL, playingUrl(cloud));
        assertEquals("流浪地球", text(cloud, R.id.vod_player_tv_title));

        final CloudTaskInfo task = new CloudTaskInfo();
        task.mFileName = "流浪地球.mp4";
        task.gcid = GCID;
        task.cid = vod.cid;
        task.fileSize = vod.file_size;
        task.orinUrl = "http://lixian-src.example/a.mp4";
        task.mUrl = task.orinUrl;
        VideoPlayerActivity offline = open(new Runnable() {
            public void run() {
                VideoPlayerFace.getInstance().startVodPlayFromLixian(app, task);
            }
        });
        surfaceCreated(offline);
        waitPlaying(offline);
        assertEquals(VOD_URL, playingUrl(offline));

        final String pushed = "http://push-src.example/show.mp4";
        AppHost.addMedia(pushed, 30000);
        VideoPlayerActivity web = open(new Runnable() {
            public void run() {
                VideoPlayerFace.getInstance().startVodPlayFromUrl(app, new UrlPushInfo(pushed));
            }
        });
        surfaceCreated(web);
        assertEquals(MediaPlayerProxy.MPS.STARTED, mediaPlayer(web).getState());
        assertEquals(pushed, playingUrl(web));
    }

    @Test
    public void remoteKeysPauseSeekOnKeyUpSetVolumeAndLeave() {
        VideoPlayerActivity player = openLocal(HISTORY);
        surfaceCreated(player);
        MediaPlayerProxy mp = mediaPlayer(player);

        key(player, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(MediaPlayerProxy.MPS.PAUSED, mp.getState());
        assertEquals(View.VISIBLE, player.findViewById(R.id.layout_play_button).getVisibility());
        key(player, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(MediaPlayerProxy.MPS.STARTED, mp.getState());

        int before = mp.getCurrentPosition();
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals("the bar moves 10 s", before + 10000,
                ((android.widget.SeekBar) player.findViewById(R.id.vod_player_video_seekbar)).getProgress());
        assertTrue("no seek before key-up", mp.getCurrentPosition() < before + 10000);
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        AppHost.idle();
        assertTrue(mp.getCurrentPosition() >= before + 10000);
        assertEquals("a seek saves the position", before + 10000, savedPosition(HISTORY));

        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        key(player, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(volume + am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 12,
                am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(View.VISIBLE, player.findViewById(R.id.vod_player_right_bar).getVisibility());

        key(player, KeyEvent.KEYCODE_BACK);
        assertTrue(player.isFinishing());
    }

    @Test
    public void keysAndMenuBeforePrepareOrWithoutPlayModeDoNotCrash() {
        VideoPlayerActivity player = openLocal(HISTORY); // no surface yet: the player has no source
        key(player, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(player, KeyEvent.KEYCODE_DPAD_LEFT);
        key(player, KeyEvent.KEYCODE_DPAD_CENTER);
        key(player, KeyEvent.KEYCODE_DPAD_DOWN);
        assertFalse(player.isFinishing());
        surfaceCreated(player);
        assertEquals(MediaPlayerProxy.MPS.STARTED, mediaPlayer(player).getState());

        key(player, KeyEvent.KEYCODE_MENU); // a local file has one URL: no definition to pick
        popupView(R.id.tv_resolution_best).performClick();
        assertEquals("当前该清晰度不可用", ShadowToast.getTextOfLatestToast());
        assertFalse(player.isFinishing());
    }

    static View popupView(int id) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup.getContentView().findViewById(id);
    }

    static int textColor(int id) {
        return ((TextView) popupView(id)).getCurrentTextColor();
    }

    @Test
    public void menuPicksDefinitionRatioAndCaptions() {
        login();
        final VodInfo vod = new VodInfo("http://cdn-src.example/media/f493ba5bb32f.mp4", "流浪地球.mp4");
        vod.src_url = vod.url;
        vod.gcid = GCID;
        vod.cid = "F493BA5BB32F99E48F7DDC5B59F2AC7C";
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                try { // the decoded picture size, which Robolectric's player does not give
                    for (String name : new String[] {"videoWidth", "videoHeight"}) {
                        Field f = ShadowMediaPlayer.class.getDeclaredField(name);
                        f.setAccessible(true);
                        f.setInt(shadow, name.equals("videoWidth") ? 1280 : 720);
                    }
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        VideoPlayerActivity player = open(new Runnable() {
            public void run() {
                VideoPlayerFace.getInstance().startVodPlayFromCloud(app, vod);
            }
        });
        surfaceCreated(player);
        waitPlaying(player);
        int green = app.getResources().getColor(R.color.player_text_color_green);

        // no fluency URL: the play mode falls back to high, the best item
        key(player, KeyEvent.KEYCODE_MENU);
        assertEquals(MediaPlayerProxy.MPS.PAUSED, mediaPlayer(player).getState());
        assertEquals(green, textColor(R.id.tv_resolution_best_text));
        popupView(R.id.tv_resolution_normal).performClick();
        assertEquals("当前该清晰度不可用", ShadowToast.getTextOfLatestToast());
        popupView(R.id.tv_resolution_better).performClick();
        waitPlaying(player);
        assertEquals(VOD_URL, playingUrl(player));
        key(player, KeyEvent.KEYCODE_MENU);
        assertEquals(green, textColor(R.id.tv_resolution_better_text));

        popupView(R.id.tv_screen_ratio_4_3).performClick();
        ViewGroup.LayoutParams lp = ((ViewGroup) player.findViewById(R.id.vod_player_surfaceparent)).getChildAt(0)
                .getLayoutParams();
        assertEquals(720, lp.width);
        assertEquals(540, lp.height);
        assertEquals(MediaPlayerProxy.MPS.STARTED, mediaPlayer(player).getState());

        // captions of the record, from the caption server
        key(player, KeyEvent.KEYCODE_MENU);
        ListView list = (ListView) popupView(R.id.tv_caption_choice);
        assertEquals(2, list.getAdapter().getCount());
        list.getAdapter().getView(0, null, list).performClick();
        final TextView caption = (TextView) player.findViewById(R.id.vod_player_captionTextView);
        AppHost.waitUntil("caption line at its time", new BooleanSupplier() {
            public boolean getAsBoolean() {
                return "流浪地球 第一句字幕".equals(caption.getText().toString())
                        || "第二句字幕\n两行文字".equals(caption.getText().toString());
            }
        });
        key(player, KeyEvent.KEYCODE_MENU);
        list = (ListView) popupView(R.id.tv_caption_choice);
        list.getAdapter().getView(0, null, list).performClick(); // the chosen one again: off
        AppHost.idle();
        assertEquals("已关闭字幕", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, caption.getVisibility());
    }

    @Test
    public void positionIsSavedEverySecondAndPlaybackResumesThere() {
        VideoPlayerActivity player = openLocal(HISTORY);
        surfaceCreated(player);
        AppHost.idleFor(5000);
        AppHost.waitUntil("timer saves the position", new BooleanSupplier() {
            public boolean getAsBoolean() {
                return savedPosition(HISTORY) >= 5000;
            }
        });
        key(player, KeyEvent.KEYCODE_BACK);
        int saved = savedPosition(HISTORY);

        VideoPlayerActivity again = openLocal(HISTORY);
        surfaceCreated(again);
        assertTrue(mediaPlayer(again).getCurrentPosition() >= saved);
        assertEquals(VideoPlayerCommon.formatTime(saved), text(again, R.id.vod_player_tv_time_elapsed));
    }

    @Test
    public void resumeRulesStartFromZeroForNoneShortOrFinishedRecords() {
        int[][] cases = { {0, 0}, {999, 0}, {60000, 0}, {1000, 1000}, {30000, 30000} };
        for (int[] c : cases) {
            EpisodeInfo ep = new EpisodeInfo();
            ep.mUrl = HISTORY;
            ep.mCurPlayPos = c[0];
            VideoPlayerFace.getInstance().savePlayHistory(ep, VideoPlayerCommon.VedioPlaySource.LOCAL);
            VideoPlayerActivity player = openLocal(HISTORY);
            surfaceCreated(player);
            assertEquals("record " + c[0], c[1], mediaPlayer(player).getCurrentPosition());
            player.finish();
        }
    }

    @Test
    public void cloudRecordWithoutLocalRecordResumesAtTheServerPosition() {
        login(); // vod_space.json: 1325 s played of this record's source URL
        final VodInfo vod = new VodInfo("http://cdn-src.example/media/f493ba5bb32f.mp4", "流浪地球.mp4");
        vod.src_url = vod.url;
        vod.gcid = GCID;
        AppHost.addMedia(VOD_URL, 6300000);
        VideoPlayerActivity player = open(new Runnable() {
            public void run() {
                VideoPlayerFace.getInstance().startVodPlayFromCloud(app, vod);
            }
        });
        surfaceCreated(player);
        waitPlaying(player);
        final MediaPlayerProxy mp = mediaPlayer(player);
        AppHost.waitUntil("seek to the server position", new BooleanSupplier() {
            public boolean getAsBoolean() {
                return mp.getCurrentPosition() >= 1325000;
            }
        });
        assertTrue(mp.getCurrentPosition() < 1340000);
    }

    @Test
    public void mobileNetworkAsksFirstAndContinueStartsThePushedUrl() {
        network(ConnectivityManager.TYPE_MOBILE);
        final String pushed = "http://push-src.example/show.mp4";
        AppHost.addMedia(pushed, 30000);
        VideoPlayerActivity player = open(new Runnable() {
            public void run() {
                VideoPlayerFace.getInstance().startVodPlayFromUrl(app, new UrlPushInfo(pushed));
            }
        });
        XLAlarmDialog dialog = (XLAlarmDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.vod_wifi_notify_tag_has_mobile),
                ((TextView) dialog.findViewById(R.id.dlg_content)).getText().toString());
        surfaceCreated(player);
        assertNull("nothing plays under the dialog", playingUrl(player));
        dialog.findViewById(R.id.dlg_left_btn).performClick();
        AppHost.idle();
        assertFalse(dialog.isShowing());
        assertEquals(MediaPlayerProxy.MPS.STARTED, mediaPlayer(player).getState());
    }

    @Test
    public void prepareThatNeverComesTimesOutAndLeaves() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/mnt/sdcard/slow.flv"),
                new ShadowMediaPlayer.MediaInfo(60000, 60000));
        VideoPlayerActivity player = openLocal("/mnt/sdcard/slow.flv");
        surfaceCreated(player);
        AppHost.idleFor(19000);
        assertFalse(player.isFinishing());
        AppHost.idleFor(1000);
        assertEquals(app.getString(R.string.vod_toast_prepare_time_out), text(player, R.id.vod_notify_loading_text));
        AppHost.idleFor(2000);
        assertTrue(player.isFinishing());
    }

    @Test
    public void endShowsItsNoticeSavesTheFullLengthAndLeaves() {
        AppHost.addMedia("/mnt/sdcard/short.mp4", 3000);
        VideoPlayerActivity player = openLocal("/mnt/sdcard/short.mp4");
        surfaceCreated(player);
        AppHost.idleFor(3000);
        assertEquals(app.getString(R.string.vod_toast_play_end), text(player, R.id.vod_notify_loading_text));
        assertEquals(3000, savedPosition("/mnt/sdcard/short.mp4"));
        AppHost.idleFor(2000);
        assertTrue(player.isFinishing());
    }
}
