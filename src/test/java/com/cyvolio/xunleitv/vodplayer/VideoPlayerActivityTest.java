/*
 * Robolectric tests that open VideoPlayerActivity through the same entry points the app uses, the
 * home history tile and VideoPlayerFace's local, cloud, offline, pushed-URL and episode starters,
 * then check playback, remote keys, the menu, saved positions, network dialogs and end or error
 * exits. open runs an entry point, builds the activity from the intent it started and records its
 * controller in controllers, so destroy and tearDown can finish its lifecycle. Playback starts
 * only once surfaceCreated fires the surface callbacks, so tests open first, call surfaceCreated
 * next and assert after. Player internals are read through the reflective field helper, and saved
 * positions through VideoPlayerFace's play history keyed by an episode built like the player's
 * own.
 */
package com.cyvolio.xunleitv.vodplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The player's jobs from where the app starts them, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class VideoPlayerActivityTest {
    /**
     * The local file behind the home screen's history tile, as the first test asserts.
     */
    static final String HISTORY = "/mnt/sdcard/2.flv";
    /** An offline task of bigcloud (lixian.json); the stand-in answers its play URLs on the VOD media host. */
    static final String GCID = "C99DD2F0606C756802B5DC35231D9755B4EC2F6B";
    /**
     * The high and normal definition URLs the player should resolve for GCID.
     */
    static final String VOD_URL = "http://vod.stub.local/media/" + GCID + "/high.mp4";
    static final String NORMAL_URL = "http://vod.stub.local/media/" + GCID + "/normal.mp4";

    /**
     * Set in setUp; entry points and system services use it.
     */
    private Context app;

    @Before
    public void setUp() {
        AppHost.startServers();
        AppHost.startApp();
        app = RuntimeEnvironment.getApplication();
        // Each source is registered with a 60000 ms length, which the history test sees as a total
        // of 00:01:00.
        AppHost.addMedia(HISTORY, 60000);
        AppHost.addMedia(VOD_URL, 60000);
        AppHost.addMedia(NORMAL_URL, 60000);
        // Wi-Fi is the default so no mobile-network dialog blocks playback; tests that need one
        // call network with TYPE_MOBILE.
        network(ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Only changes the active network the shadow reports; no broadcast is sent, so a running
     * player notices only if it queries or if a test sends CONNECTIVITY_ACTION itself.
     */
    static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
                true, NetworkInfo.State.CONNECTED));
    }

    static void login(String name, String password) {
        // The login completes asynchronously, so the test waits until isLogged reports true.
        LoginHelper.getInstance().userLogin(name, password);
        AppHost.waitUntil("login", new BooleanSupplier() {
            public boolean getAsBoolean() {
                return LoginHelper.getInstance().isLogged();
            }
        });
    }

    /**
     * One controller per opened player, removed by destroy or by a test that leaves its player
     * open.
     */
    private final Map<Activity, ActivityController<VideoPlayerActivity>> controllers =
            new HashMap<Activity, ActivityController<VideoPlayerActivity>>();

    /** Opens the player the way the app's entry points do and builds it. */
    VideoPlayerActivity open(Runnable entry) {
        // Under Robolectric the entry point only records the started intent; the activity is then
        // built from it and setup() runs create, start and resume.
        entry.run();
        AppHost.idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<VideoPlayerActivity> c = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        controllers.put(c.get(), c);
        AppHost.idle();
        return c.get();
    }

    /** The system's part once the player has finished: pause, stop, destroy. */
    void destroy(VideoPlayerActivity player) {
        // Only for a player that finished itself, e.g. by the back key; the remaining lifecycle
        // steps are then run in order.
        assertTrue(player.isFinishing());
        controllers.remove(player).pause().stop().destroy();
        AppHost.idle();
    }

    /** Players a test leaves open go away with it, so their timers save nothing into the next test. */
    @After
    public void tearDown() {
        // Destroys what destroy did not remove, so each test starts with no player of an earlier
        // one still running.
        for (ActivityController<VideoPlayerActivity> c : controllers.values()) {
            c.pause().stop().destroy();
        }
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
        // The FakeSurfaceHolder keeps the callbacks the player registered; calling surfaceCreated
        // on each is what lets it start.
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
                // A null player, before any source was set, counts as not yet playing.
                return mp != null && mp.getState() == MediaPlayerProxy.MPS.STARTED;
            }
        });
    }

    static Object field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the object's own class, not superclasses; reflection
            // failures become IllegalStateException.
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

    /** A local file's episode as the player keeps it: the path and, as title, the file name. */
    static EpisodeInfo localEpisode(String path) {
        EpisodeInfo ep = new EpisodeInfo();
        ep.mUrl = path;
        // The title is the text after the last slash, e.g. "2.flv" for HISTORY; a path with no
        // slash keeps the whole string, since lastIndexOf gives -1.
        ep.mTitle = path.substring(path.lastIndexOf('/') + 1);
        return ep;
    }

    static int savedPosition(String path) {
        // Reads the position saved for an episode built the same way as the player's own local
        // episode.
        return VideoPlayerFace.getInstance().loadPlayHistory(localEpisode(path));
    }

    @Test
    public void historyTilePlaysTheLocalFileAndOtherSuffixesPlayToo() {
        final MainActivity main = AppHost.launch();
        VideoPlayerActivity player = open(new Runnable() {
            public void run() {
                main.findViewById(R.id.view8).performClick();
            }
        });
        // The title shows the file name without its extension.
        assertEquals("2", text(player, R.id.vod_player_tv_title));
        surfaceCreated(player);
        assertEquals(MediaPlayerProxy.MPS.STARTED, mediaPlayer(player).getState());
        assertEquals(HISTORY, playingUrl(player));
        assertFalse("this host has no soft player", mediaPlayer(player).isUseSoftPlayer());
        assertEquals("00:01:00", text(player, R.id.vod_player_tv_time_total));
        // Robolectric's clock moves 1.5 s, so the position advances at least that far.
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
        login("bigcloud", "bigcloud789");
        final VodInfo vod = new VodInfo("http://cdn-src.example/media/clip001.mp4", "clip001.mp4");
        vod.src_url = vod.url;
        vod.gcid = GCID;
        vod.file_size = 105906176L;
        VideoPlayerActivity cloud = open(new Runnable() {
            public void run() {
                VideoPlayerFace.getInstance().startVodPlayFromCloud(app, vod);
            }
        });
        surfaceCreated(cloud);
        waitPlaying(cloud);
        // A cloud record plays the VOD URL resolved from its gcid, not its src_url.
        assertEquals(VOD_URL, playingUrl(cloud));
        assertEquals("clip001", text(cloud, R.id.vod_player_tv_title));

        final CloudTaskInfo task = new CloudTaskInfo();
        task.mFileName = "clip001.mp4";
        task.gcid = GCID;
        task.fileSize = vod.file_size;
        task.orinUrl = "http://lixian-src.example/clip001.mp4";
        task.mUrl = task.orinUrl;
        VideoPlayerActivity offline = open(new Runnable() {
            public void run() {
                VideoPlayerFace.getInstance().startVodPlayFromLixian(app, task);
            }
        });
        surfaceCreated(offline);
        waitPlaying(offline);
        // An offline task with the same gcid resolves to the same VOD URL.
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
        // A pushed URL is played as given.
        assertEquals(pushed, playingUrl(web));
    }

    @Test
    public void remoteKeysPauseSeekOnKeyUpSetVolumeAndLeave() {
        VideoPlayerActivity player = openLocal(HISTORY);
        surfaceCreated(player);
        MediaPlayerProxy mp = mediaPlayer(player);

        // The centre key toggles between paused, which shows the play button, and playing.
        key(player, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(MediaPlayerProxy.MPS.PAUSED, mp.getState());
        assertEquals(View.VISIBLE, player.findViewById(R.id.layout_play_button).getVisibility());
        key(player, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(MediaPlayerProxy.MPS.STARTED, mp.getState());

        android.widget.SeekBar bar = (android.widget.SeekBar) player.findViewById(R.id.vod_player_video_seekbar);
        int before = bar.getProgress();
        // Only the down event is sent: the seek bar moves, but the player does not seek yet.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals("the bar moves 10 s", before + 10000, bar.getProgress());
        assertTrue("no seek before key-up", mp.getCurrentPosition() < before + 10000);
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        AppHost.idle();
        assertTrue(mp.getCurrentPosition() >= before + 10000);
        // The seek saves the bar's target, 10000 ms past the earlier progress.
        assertEquals("a seek saves the position", before + 10000, savedPosition(HISTORY));

        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        key(player, KeyEvent.KEYCODE_DPAD_UP);
        // One up step raises the volume by the maximum divided by 12 in integer arithmetic, e.g. a
        // maximum of 15 gives one step, and shows the right-hand volume bar.
        assertEquals(volume + am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 12,
                am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(View.VISIBLE, player.findViewById(R.id.vod_player_right_bar).getVisibility());

        key(player, KeyEvent.KEYCODE_BACK);
        assertTrue(player.isFinishing());
    }

    @Test
    public void keysAndMenuBeforePrepareOrWithoutPlayModeDoNotCrash() {
        // Each key before the surface exists must leave the player open.
        VideoPlayerActivity player = openLocal(HISTORY); // no surface yet: the player has no source
        key(player, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(player, KeyEvent.KEYCODE_DPAD_LEFT);
        key(player, KeyEvent.KEYCODE_DPAD_CENTER);
        key(player, KeyEvent.KEYCODE_DPAD_DOWN);
        assertFalse(player.isFinishing());
        surfaceCreated(player);
        assertEquals(MediaPlayerProxy.MPS.STARTED, mediaPlayer(player).getState());

        // In the menu the best definition has no URL for a local file and shows the unavailable
        // toast.
        key(player, KeyEvent.KEYCODE_MENU); // a local file has one URL: no definition to pick
        popupView(R.id.tv_resolution_best).performClick();
        assertEquals("当前该清晰度不可用", ShadowToast.getTextOfLatestToast());
        assertFalse(player.isFinishing());
    }

    @Test
    public void playerLeftBeforeItsSurfaceCameStartsWhenItComesBack() {
        VideoPlayerActivity player = openLocal(HISTORY);
        // The player is stopped before its surface ever came and then brought back; the surface
        // callback after the return still starts playback.
        controllers.get(player).pause().stop();
        controllers.get(player).restart().resume();
        AppHost.idle();
        surfaceCreated(player); // the surface the player makes again on its return
        assertEquals(MediaPlayerProxy.MPS.STARTED, mediaPlayer(player).getState());
    }

    @Test
    public void callerChosenEpisodePlays() {
        final VideoPlayerParams params = new VideoPlayerParams();
        params.mVodSourceType = VideoPlayerCommon.VedioPlaySource.LOCAL;
        AppHost.addMedia("/mnt/sdcard/ep2.flv", 30000);
        params.addEpisode(localEpisode(HISTORY));
        params.addEpisode(localEpisode("/mnt/sdcard/ep2.flv"));
        // Episodes count from zero, so 1 picks the second file added.
        params.mCurEP = 1;
        VideoPlayerActivity player = open(new Runnable() {
            public void run() {
                VideoPlayerFace.getInstance().startVodPlayView(app, params);
            }
        });
        surfaceCreated(player);
        assertEquals("/mnt/sdcard/ep2.flv", playingUrl(player));
    }

    @Test
    public void autoBrightnessIsBackAfterThePlayerCloses() {
        ContentResolver cr = app.getContentResolver();
        // Automatic brightness is on before the player opens; the player sets it to manual while
        // open and it is automatic again after destroy.
        Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        VideoPlayerActivity player = openLocal(HISTORY);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        key(player, KeyEvent.KEYCODE_BACK);
        destroy(player);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
                Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
    }

    static View popupView(int id) {
        // The menu's controls live in the latest PopupWindow the app showed, not in the activity's
        // views.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup.getContentView().findViewById(id);
    }

    static int textColor(int id) {
        return ((TextView) popupView(id)).getCurrentTextColor();
    }

    @Test
    public void menuPicksDefinitionRatioAndCaptions() {
        login("bigcloud", "bigcloud789");
        final VodInfo vod = new VodInfo("http://cdn-src.example/media/clip001.mp4", "clip001.mp4");
        vod.src_url = vod.url;
        vod.gcid = GCID;
        // Every MediaPlayer created afterwards gets a 1280×720 picture size written into its
        // shadow's private fields, which the 4:3 ratio below works from.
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
        assertEquals(VOD_URL, playingUrl(player));
        // Five seconds of play so the timer has saved at least 5000 ms.
        AppHost.idleFor(5000);
        final EpisodeInfo ep = ((VideoPlayerParams) field(player, "mVodPlayerParams")).getCurrentEpisode();
        AppHost.waitUntil("timer saves the position", new BooleanSupplier() {
            public boolean getAsBoolean() {
                return VideoPlayerFace.getInstance().loadPlayHistory(ep) >= 5000;
            }
        });
        // Opening the menu pauses playback; the position is taken at that moment.
        key(player, KeyEvent.KEYCODE_MENU);
        int position = mediaPlayer(player).getCurrentPosition();
        assertEquals(MediaPlayerProxy.MPS.PAUSED, mediaPlayer(player).getState());
        assertEquals(green, textColor(R.id.tv_resolution_best_text));
        popupView(R.id.tv_resolution_normal).performClick();
        // The normal item has no URL and toasts, while the better item switches to the normal.mp4
        // URL.
        assertEquals("当前该清晰度不可用", ShadowToast.getTextOfLatestToast());
        popupView(R.id.tv_resolution_better).performClick();
        waitPlaying(player);
        assertEquals(NORMAL_URL, playingUrl(player));
        int resumed = mediaPlayer(player).getCurrentPosition();
        // The switch resumes at the saved position, at least 5000 ms and less than 1 s past where
        // the menu paused.
        assertTrue("resumed at " + resumed + ", left at " + position, resumed >= 5000 && resumed < position + 1000);
        key(player, KeyEvent.KEYCODE_MENU);
        assertEquals(green, textColor(R.id.tv_resolution_better_text));

        popupView(R.id.tv_screen_ratio_4_3).performClick();
        ViewGroup.LayoutParams lp = ((ViewGroup) player.findViewById(R.id.vod_player_surfaceparent)).getChildAt(0)
                .getLayoutParams();
        // On the 960×540 screen a 4:3 picture keeps the full height of 540 and gets a width of 540
        // × 4 / 3 = 720.
        assertEquals(720, lp.width);
        assertEquals(540, lp.height);
        assertEquals(MediaPlayerProxy.MPS.STARTED, mediaPlayer(player).getState());

        // captions of the record, from the caption server
        key(player, KeyEvent.KEYCODE_MENU);
        ListView list = (ListView) popupView(R.id.tv_caption_choice);
        // The caption server offers two caption files for this record.
        assertEquals(2, list.getAdapter().getCount());
        list.getAdapter().getView(0, null, list).performClick();
        final TextView caption = (TextView) player.findViewById(R.id.vod_player_captionTextView);
        AppHost.waitUntil("caption line at its time", new BooleanSupplier() {
            public boolean getAsBoolean() {
                // Either cue is accepted, since which one shows depends on the position when the
                // caption loads.
                return "流浪地球 第一句字幕".equals(caption.getText().toString())
                        || "第二句字幕\n两行文字".equals(caption.getText().toString());
            }
        });
        key(player, KeyEvent.KEYCODE_MENU);
        list = (ListView) popupView(R.id.tv_caption_choice);
        // Choosing the caption already in use turns captions off and hides the view.
        list.getAdapter().getView(0, null, list).performClick(); // the chosen one again: off
        AppHost.idle();
        assertEquals("已关闭字幕", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, caption.getVisibility());

        key(player, KeyEvent.KEYCODE_DPAD_LEFT); // back to the start, before the cues
        key(player, KeyEvent.KEYCODE_MENU); // a GBK caption file reads as well
        list = (ListView) popupView(R.id.tv_caption_choice);
        list.getAdapter().getView(1, null, list).performClick();
        AppHost.waitUntil("GBK caption line", new BooleanSupplier() {
            public boolean getAsBoolean() {
                return caption.getText().toString().contains("字幕（GBK）");
            }
        });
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
        destroy(player);
        int saved = savedPosition(HISTORY);

        VideoPlayerActivity again = openLocal(HISTORY);
        surfaceCreated(again);
        int position = mediaPlayer(again).getCurrentPosition();
        assertTrue("resumed at " + position + ", saved " + saved, position >= saved && position < saved + 2000);
    }

    @Test
    public void resumeRulesStartFromZeroForNoneShortOrFinishedRecords() {
        // Pairs of saved position and expected start in ms: 0 and 999 start at 0, 60000 is the
        // full 60 s length and starts at 0, while 1000 and 30000 resume there; each start may be
        // up to 1000 ms later.
        int[][] cases = { {0, 0}, {999, 0}, {60000, 0}, {1000, 1000}, {30000, 30000} };
        for (int[] c : cases) {
            EpisodeInfo ep = localEpisode("/mnt/sdcard/record" + c[0] + ".flv");
            ep.mCurPlayPos = c[0];
            VideoPlayerFace.getInstance().savePlayHistory(ep, VideoPlayerCommon.VedioPlaySource.LOCAL);
            AppHost.addMedia(ep.mUrl, 60000);
            VideoPlayerActivity player = openLocal(ep.mUrl);
            surfaceCreated(player);
            int position = mediaPlayer(player).getCurrentPosition();
            assertTrue("record " + c[0] + " starts at " + position, position >= c[1] && position < c[1] + 1000);
        }
    }

    @Test
    public void cloudRecordWithoutLocalRecordResumesAtTheServerPosition() {
        // The server's 1325 s is 1325000 ms; the check below allows up to 1340000, 15 s of slack.
        login("tvuser", "tvpass123"); // vod_space.json: 1325 s played of this record's source URL
        final VodInfo vod = new VodInfo("http://cdn-src.example/media/f493ba5bb32f.mp4", "流浪地球.mp4");
        vod.src_url = vod.url;
        vod.gcid = "65735EE81701FEDFE333D4AABC5635636A19A9B5"; // its offline task in lixian.json
        String url = "http://vod.stub.local/media/" + vod.gcid + "/high.mp4";
        AppHost.addMedia(url, 6300000);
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
        controllers.remove(player); // left open: leaving would report to tvuser's space, which other tests read
    }

    @Test
    public void mobileNetworkAsksFirstAndContinueStartsThePushedUrl() {
        // Mobile is set before opening, so the player asks before it plays.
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
        // The left button continues; playback then starts on the surface that already exists.
        dialog.findViewById(R.id.dlg_left_btn).performClick();
        AppHost.idle();
        assertFalse(dialog.isShowing());
        assertEquals(MediaPlayerProxy.MPS.STARTED, mediaPlayer(player).getState());
    }

    @Test
    public void cloudRecordTurningMobileWhilePreparingWaitsForTheDialog() {
        login("bigcloud", "bigcloud789");
        final VodInfo vod = new VodInfo("http://cdn-src.example/media/clip001.mp4", "clip001.mp4");
        vod.src_url = vod.url;
        vod.gcid = GCID;
        final VideoPlayerActivity player = open(new Runnable() {
            public void run() {
                VideoPlayerFace.getInstance().startVodPlayFromCloud(app, vod);
            }
        });
        // The play URL is resolved first; the network turns mobile only after that.
        AppHost.waitUntil("play URL", new BooleanSupplier() {
            public boolean getAsBoolean() {
                return playingUrl(player) != null;
            }
        });
        network(ConnectivityManager.TYPE_MOBILE);
        // The broadcast is what tells the player the network changed.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.idle();
        XLAlarmDialog dialog = (XLAlarmDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.vod_wifi_notify_changed_tag),
                ((TextView) dialog.findViewById(R.id.dlg_content)).getText().toString());
        surfaceCreated(player);
        // The source prepares but is not started until the dialog is answered.
        assertEquals("prepared but held", MediaPlayerProxy.MPS.PREPARED, mediaPlayer(player).getState());
        dialog.findViewById(R.id.dlg_left_btn).performClick();
        AppHost.idle();
        assertEquals(MediaPlayerProxy.MPS.STARTED, mediaPlayer(player).getState());
    }

    /** The player for a client of its own: the stream type it asks for, the screen kept on, no use after the end. */
    @Test
    public void playerKeepsTheClientsStreamTypeAndScreenAndRefusesUseAfterItsEnd() throws Exception {
        AppHost.addMedia("/mnt/sdcard/rule.mp4", 1000);
        MediaPlayerProxy mp = new MediaPlayerProxy();
        mp.setPlayerTypeHint(MediaPlayerProxy.MediaPlayerType.MediaPlayer_System);
        mp.setDataSource("/mnt/sdcard/rule.mp4");
        mp.setAudioStreamType(AudioManager.STREAM_ALARM);
        mp.prepare();
        // The stream type reaches the inner MediaPlayer, read through the proxy's mInnerPlayer
        // field.
        assertEquals(AudioManager.STREAM_ALARM, shadowOf((MediaPlayer) field(mp, "mInnerPlayer")).getTheAudioStreamType());
        AppHost.idle();
        mp.start();
        AppHost.idleFor(1000); // with no completion listener the player releases itself at the end
        // In END state any further call such as getDuration throws IllegalStateException.
        assertEquals(MediaPlayerProxy.MPS.END, mp.getState());
        try {
            mp.getDuration();
            fail("a released player has no duration");
        } catch (IllegalStateException expected) {
        }

        // A one-element array, so the anonymous holder can record the flag.
        final boolean[] screenOn = {false};
        MediaPlayerProxy soft = new MediaPlayerProxy();
        soft.setPlayerTypeHint(MediaPlayerProxy.MediaPlayerType.MediaPlayer_SoftPlayer);
        soft.setDataSource("/mnt/sdcard/rule.mp4");
        // The holder records each keep-screen-on call the soft player makes.
        soft.setDisplay(new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public void setKeepScreenOn(boolean on) {
                screenOn[0] = on;
            }
        });
        // After prepareAsync the idle runs the preparation before start.
        soft.prepareAsync();
        AppHost.idle();
        soft.start();
        assertTrue("screen kept on while playing", screenOn[0]);
        soft.pause();
        assertFalse(screenOn[0]);
        soft.release();
    }

    @Test
    public void prepareThatNeverComesTimesOutAndLeaves() {
        // A 60000 ms length with a 60000 ms preparation delay, so prepare outlasts the player's
        // timeout.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/mnt/sdcard/slow.flv"),
                new ShadowMediaPlayer.MediaInfo(60000, 60000));
        VideoPlayerActivity player = openLocal("/mnt/sdcard/slow.flv");
        surfaceCreated(player);
        // Still open after 19 s; one more second shows the time-out notice, and 2 s later the
        // player has finished.
        AppHost.idleFor(19000);
        assertFalse(player.isFinishing());
        AppHost.idleFor(1000);
        assertEquals(app.getString(R.string.vod_toast_prepare_time_out), text(player, R.id.vod_notify_loading_text));
        AppHost.idleFor(2000);
        assertTrue(player.isFinishing());
    }

    @Test
    public void sourceThePlayerCannotOpenLeavesWithTheErrorNotice() {
        // Nothing is registered for this path, so the player fails, shows the error notice and
        // finishes 2 s later.
        VideoPlayerActivity player = openLocal("/mnt/sdcard/broken.avi"); // no media there
        surfaceCreated(player);
        assertEquals(app.getString(R.string.vod_toast_play_error), text(player, R.id.vod_notify_loading_text));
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
        // The end saves the full 3000 ms length; by the resume rules above a record of full length
        // starts from zero next time.
        assertEquals(3000, savedPosition("/mnt/sdcard/short.mp4"));
        AppHost.idleFor(2000);
        assertTrue(player.isFinishing());
    }
}
