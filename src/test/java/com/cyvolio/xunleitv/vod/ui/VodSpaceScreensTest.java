/*
 * Robolectric tests that walk the cloud-play space the way a remote user does, from the home
 * screen's tile through the record grid, its popup actions, the BT folder screen and the screens'
 * error closes. openSpace starts the test servers and the app, logs in, opens MainActivity and
 * follows the tile to the space, keeping the home activity in main. Each test then waits on the
 * grid adapter's count and drives the popup through click, which asserts that the popup showed.
 * Outcomes are read from Robolectric's toast, the next started intent, and the tasks in
 * DownloadService's singleton.
 */
package com.cyvolio.xunleitv.vod.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvolio.cloud.pull.PullToRefreshGridView;
import com.cyvolio.downloadprovider.service.DownloadService;
import com.cyvolio.downloadprovider.service.DownloadServiceTest;
import com.cyvolio.downloadprovider.service.TaskInfo;
import com.cyvolio.downloadprovider.member.login.LoginHelper;
import com.cyvolio.xunleitv.AppHost;
import com.cyvolio.xunleitv.MainActivity;
import com.cyvolio.xunleitv.R;
import com.cyvolio.xunleitv.download.DownloadActivity;
import com.cyvolio.xunleitv.vod.protocol.VodInfo;
import com.cyvolio.xunleitv.vod.protocol.VodPlayManagerTest;
import com.cyvolio.xunleitv.vodplayer.VideoPlayerActivity;
import com.cyvolio.xunleitv.vodplayer.VideoPlayerParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The cloud-play space as a user runs it: home tile, grid, paging, popup, BT folder, errors. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VodSpaceScreensTest {
    /**
     * Set only by openSpace; it is the activity whose next started activity openSpace returns.
     */
    private MainActivity main;

    /** Logs in and opens the space from the home screen's "cloud play" tile. */
    private VodAllListActivity openSpace(String name, String password) {
        // Servers and app come up before the login is sent, and MainActivity starts only after it,
        // so the tile opens the space of that account.
        AppHost.startServers();
        AppHost.startApp();
        VodPlayManagerTest.login(name, password);
        main = AppHost.start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        main.findViewById(R.id.view7).performClick(); // the "cloud play" tile
        AppHost.idle();
        // AppHost.next gives the activity the tile started; the cast throws ClassCastException if
        // the tile opened anything other than the space.
        return (VodAllListActivity) AppHost.next(main);
    }

    /**
     * Both the down and the up event are sent so that handlers acting on either run, and idling
     * lets posted work finish before the caller asserts.
     */
    private static void key(Activity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        AppHost.idle();
    }

    private static GridView grid(Activity activity) {
        View v = activity.findViewById(R.id.gridview_vodlistall);
        // The space wraps its grid in a PullToRefreshGridView under gridview_vodlistall, while the
        // folder screen has a plain GridView under gridview; either way the inner GridView is
        // returned.
        return v != null ? ((PullToRefreshGridView) v).getRefreshableView() : (GridView) activity.findViewById(R.id.gridview);
    }

    private static GridView waitForItems(Activity activity, int count) {
        GridView grid = grid(activity);
        // The count must match exactly, not merely reach it: 30 for the space's first page, 36
        // once the second arrives, 3 for the test folder. The grid is looked up once, so an
        // adapter swapped in later on the same view is still seen.
        AppHost.waitUntil(count + " items", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == count);
        AppHost.idle();
        return grid;
    }

    private static void click(Activity activity, GridView grid, int position) {
        // Selecting first scrolls the position into view, so the child lookup below is not null;
        // child indexes count from the first visible row, e.g. position 29 with row 24 first
        // visible is child 5.
        grid.setSelection(position);
        AppHost.idle();
        View item = grid.getChildAt(position - grid.getFirstVisiblePosition());
        // The position also serves as the item id, and the assertion that follows makes every
        // click check that the right-hand popup opened.
        grid.performItemClick(item, position, position);
        AppHost.idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rightpopup).getVisibility());
    }

    private static VideoPlayerParams startedPlayer() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("the player was started", intent);
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        // The player's parameters travel as a Serializable extra under this key, so the assertions
        // read what the app actually sent.
        return (VideoPlayerParams) intent.getSerializableExtra("intent_key_vod_player_params");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void homeTileListsTheAccountsRecordsWithScreenshots() {
        VodAllListActivity space = openSpace("tvuser", "tvpass123");
        // The first page shows 30 of the 36 records that the header counts.
        GridView grid = waitForItems(space, 30);
        assertEquals("当前有36条记录", text(space, R.id.currentRecord));
        VodInfo first = (VodInfo) grid.getAdapter().getItem(0);
        VodInfo second = (VodInfo) grid.getAdapter().getItem(1);
        assertEquals("newest first", "演唱会合集", first.file_name);
        assertEquals("流浪地球.mp4", ((TextView) grid.getChildAt(1).findViewById(R.id.item_text)).getText().toString());

        ImageView shot = (ImageView) grid.getChildAt(1).findViewById(R.id.grid_item);
        // The expected screenshot colour is the record's gcid's first six characters read as
        // #RRGGBB.
        int want = Color.parseColor("#" + second.gcid.substring(0, 6));
        // The screenshot loads asynchronously, so the centre pixel is polled until it comes within
        // tolerance.
        AppHost.waitUntil("screenshot shown", () -> near(want, centre(shot.getDrawable())));
        AppHost.png(space, "vod_space_list");
    }

    private static int centre(Drawable d) {
        // Anything that is not a bitmap, such as a placeholder or no drawable, counts as colour 0,
        // so the wait above keeps polling.
        if (!(d instanceof BitmapDrawable)) {
            return 0;
        }
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    private static boolean near(int a, int b) {
        // Each of red, green and blue must differ by less than 8 and alpha is ignored; e.g.
        // 0x102030 against 0x172735 differs by 7, 7 and 5 and passes, while a red difference of 8
        // fails.
        return Math.abs(Color.red(a) - Color.red(b)) < 8 && Math.abs(Color.green(a) - Color.green(b)) < 8
                && Math.abs(Color.blue(a) - Color.blue(b)) < 8;
    }

    @Test
    public void movingDownPastTheLastRowLoadsTheNextPage() {
        // a TV is driven by its remote, not in touch mode
        ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(false);
        VodAllListActivity space = openSpace("tvuser", "tvpass123");
        GridView grid = waitForItems(space, 30);
        grid.requestFocus();
        // Item 29 is the last of the first page, so moving down passes the last row.
        grid.setSelection(29);
        AppHost.idle();
        key(space, KeyEvent.KEYCODE_DPAD_DOWN);
        // The second page brings the total to 36.
        waitForItems(space, 36);
        assertEquals("旧记录 无时间.mp4", ((VodInfo) grid.getAdapter().getItem(35)).file_name);

        // pulling up at the end asks for more too: the footer shows loading until the reply
        grid.setSelection(35);
        AppHost.idle();
        PullToRefreshGridView pull = (PullToRefreshGridView) space.findViewById(R.id.gridview_vodlistall);
        long t = android.os.SystemClock.uptimeMillis();
        // Eight points 20 ms apart, starting with a down at y 360 and moving up 40 each time to y
        // 80, form an upward drag at the end of the list, which the pull view reads as a request
        // for more.
        for (int i = 0, y = 360; i < 8; i++, y -= 40) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 300, y, 0));
        }
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 300, 80, 0));
        // Read right after the up event and before idling, so the loading label is caught before
        // the page reply replaces it.
        assertEquals(space.getString(R.string.pull_to_refresh_refreshing_label), text(space, R.id.pull_to_refresh_text));
        AppHost.waitUntil("page reply", () -> text(space, R.id.pull_to_refresh_text)
                .equals(space.getString(R.string.pull_to_refresh_pull_label)));
        // The reply for the page past the end adds nothing, so the count stays at 36.
        assertEquals("nothing past the end", 36, grid.getAdapter().getCount());
    }

    @Test
    public void popupPlaysARecord() {
        VodAllListActivity space = openSpace("tvuser", "tvpass123");
        GridView grid = waitForItems(space, 30);
        click(space, grid, 2);
        VodInfo vod = (VodInfo) grid.getAdapter().getItem(2);
        assertEquals("播放", text(space, R.id.play));
        assertEquals(vod.file_name, text(space, R.id.filename));
        assertEquals("mkv", text(space, R.id.format));
        space.findViewById(R.id.play).performClick();
        AppHost.idle();
        // The player receives the record's src_url, and pressing play hides the popup.
        assertEquals(vod.src_url, startedPlayer().mVodInfo.src_url);
        assertEquals(View.INVISIBLE, space.findViewById(R.id.rightpopup).getVisibility());
    }

    /** The download task of that url or gcid, or null. */
    private static TaskInfo task(String url, String gcid) {
        // Returns the first task matching either the url or the gcid, or null when DownloadService
        // has none.
        for (TaskInfo t : DownloadService.getInstance().getAllTaskList()) {
            if (url.equals(t.mUrl) || gcid.equals(t.gcid)) {
                return t;
            }
        }
        return null;
    }

    @Test
    public void popupDownloadsTheFileThenPointsToTheDownloadList() {
        VodAllListActivity space = openSpace("tvuser", "tvpass123");
        GridView grid = waitForItems(space, 30);
        // Record 0 is the BT folder, whose download the app refuses with a toast.
        click(space, grid, 0);
        space.findViewById(R.id.checkInDownload).performClick();
        assertEquals("a BT folder is no single file", "暂不支持此文件的下载", ShadowToast.getTextOfLatestToast());

        VodInfo vod = (VodInfo) grid.getAdapter().getItem(1);
        click(space, grid, 1);
        assertEquals("下载", text(space, R.id.checkInDownload));
        space.findViewById(R.id.checkInDownload).performClick();
        assertEquals("创建任务成功", ShadowToast.getTextOfLatestToast());
        // Polls until a task for the record's url exists and its mTaskState is 3; the second
        // lookup runs only once the first is not null.
        DownloadServiceTest.waitFor("downloaded", () -> task(vod.url, "") != null && task(vod.url, "").mTaskState == 3);
        TaskInfo done = task(vod.url, "");
        // The file on disk is as long as the record's file_size, so the whole file was written.
        assertEquals(vod.file_size, new File(done.mFilePath, done.mFileName).length());

        // With a task now present, the same popup button leads to the download list instead.
        click(space, grid, 1);
        assertEquals("到下载列表查看", text(space, R.id.checkInDownload));
        space.findViewById(R.id.checkInDownload).performClick();
        assertTrue(AppHost.next(space) instanceof DownloadActivity);
    }

    @Test
    public void btFolderFileDownloadsByItsGcid() {
        VodAllListActivity space = openSpace("tvuser", "tvpass123");
        // Record 0 is the folder, whose play button opens VodBtListActivity.
        click(space, waitForItems(space, 30), 0);
        space.findViewById(R.id.play).performClick();
        VodBtListActivity folder = (VodBtListActivity) AppHost.next(space);
        GridView files = waitForItems(folder, 3);
        VodInfo vod = (VodInfo) files.getAdapter().getItem(2);
        click(folder, files, 2);
        assertEquals("下载", text(folder, R.id.checkInDownload));
        folder.findViewById(R.id.checkInDownload).performClick();
        assertEquals("创建任务成功", ShadowToast.getTextOfLatestToast());
        // A file inside a folder becomes a task found by its gcid, not by a url.
        DownloadServiceTest.waitFor("task of the gcid", () -> task("", vod.gcid) != null);
        click(folder, files, 2);
        assertEquals("到下载列表查看", text(folder, R.id.checkInDownload));
        // The task is deleted again so that it does not stay in the DownloadService singleton
        // after this test.
        DownloadService.getInstance().deleteDownloadTask(task("", vod.gcid).mTaskId, 1, null);
    }

    @Test
    public void btRecordOpensItsFolderWhoseFilesPlay() {
        VodAllListActivity space = openSpace("tvuser", "tvpass123");
        GridView grid = waitForItems(space, 30);
        click(space, grid, 0);
        assertEquals("打开", text(space, R.id.play));
        space.findViewById(R.id.play).performClick();
        VodBtListActivity folder = (VodBtListActivity) AppHost.next(space);
        GridView files = waitForItems(folder, 3);
        assertEquals("演唱会合集", text(folder, R.id.tv_title));
        assertEquals("当前有3条记录", text(folder, R.id.currentRecord));

        // Position 1 is the folder's second file, matching the sub_bt_index asserted below.
        click(folder, files, 1);
        assertEquals("a file in a folder cannot be deleted", View.INVISIBLE, folder.findViewById(R.id.del).getVisibility());
        folder.findViewById(R.id.play).performClick();
        AppHost.idle();
        VodInfo played = startedPlayer().mVodInfo;
        assertEquals("第二场.mp4", played.file_name);
        assertEquals(1, played.sub_bt_index);
        // A folder file plays through the torrent record's src_url, with sub_bt_index choosing the
        // file.
        assertEquals("the torrent's link", ((VodInfo) grid.getAdapter().getItem(0)).src_url, played.src_url);
    }

    @Test
    public void deleteRemovesTheRecordFromServerAndGrid() {
        VodAllListActivity space = openSpace("bigcloud", "bigcloud789");
        GridView grid = grid(space);
        // Only more than one record is required, since the exact count of this account is read
        // from the adapter below.
        AppHost.waitUntil("list", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 1);
        AppHost.idle();
        int before = grid.getAdapter().getCount();
        VodInfo gone = (VodInfo) grid.getAdapter().getItem(0);
        click(space, grid, 0);
        space.findViewById(R.id.del).performClick();
        AppHost.waitUntil("deleted", () -> grid.getAdapter().getCount() == before - 1);
        assertEquals("成功删除1项任务", ShadowToast.getTextOfLatestToast());

        // A fresh activity loads the list again from the server, so this checks that the delete
        // reached the server and not just the adapter.
        VodAllListActivity again = (VodAllListActivity) AppHost.start(VodAllListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VodAllListActivity.class));
        GridView reloaded = waitForItems(again, before - 1);
        for (int i = 0; i < reloaded.getAdapter().getCount(); i++) {
            assertTrue(!gone.url_hash.equals(((VodInfo) reloaded.getAdapter().getItem(i)).url_hash));
        }

        // a refused delete (the server no longer knows the session) keeps the record
        ReflectionHelpers.setField(LoginHelper.getInstance(), "mSessionId", "expired-session");
        click(again, reloaded, 0);
        again.findViewById(R.id.del).performClick();
        AppHost.waitUntil("refused", () -> "删除任务失败，错误码：1".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before - 1, reloaded.getAdapter().getCount());
    }

    @Test
    public void notLoggedInListAndFolderTipAndClose() {
        AppHost.launch();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VodAllListActivity.class);
        VodAllListActivity list = AppHost.start(VodAllListActivity.class, intent);
        // With no login the list closes itself and shows a retry toast.
        AppHost.waitUntil("closed", list::isFinishing);
        assertEquals("获取云播列表失败，请点击重试", ShadowToast.getTextOfLatestToast());

        Intent bt = new Intent(RuntimeEnvironment.getApplication(), VodBtListActivity.class)
                .putExtra("ac_bt_infohash", "0000000000").putExtra("ac_bt_name", "x");
        VodBtListActivity folder = AppHost.start(VodBtListActivity.class, bt);
        AppHost.waitUntil("closed", folder::isFinishing);
        assertEquals("获取BT子任务失败，请点击重试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptySpaceAndUnfinishedFolderTipAndClose() {
        VodAllListActivity empty = openSpace("plainuser", "plain456");
        // This account has no records, so the space closes with the empty-list toast.
        AppHost.waitUntil("closed", empty::isFinishing);
        assertEquals("云播列表为空", ShadowToast.getTextOfLatestToast());

        VodPlayManagerTest.login("tvuser", "tvpass123");
        VodAllListActivity space = AppHost.start(VodAllListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VodAllListActivity.class));
        GridView grid = waitForItems(space, 30);
        int pos = 0;
        // Finds the record by name, scanning positions from 0.
        while (!"正在下载的合集".equals(((VodInfo) grid.getAdapter().getItem(pos)).file_name)) {
            pos++;
        }
        click(space, grid, pos);
        space.findViewById(R.id.play).performClick();
        VodBtListActivity folder = (VodBtListActivity) AppHost.next(space);
        // A folder whose cloud download has not finished closes at once with a waiting toast.
        AppHost.waitUntil("closed", folder::isFinishing);
        assertEquals("云端下载中，请稍等", ShadowToast.getTextOfLatestToast());
    }
}
