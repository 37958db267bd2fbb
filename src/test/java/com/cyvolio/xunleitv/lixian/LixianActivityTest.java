/*
 * Robolectric tests of the cloud task grid (LixianActivity) as a logged-in TV user would use it.
 * open logs the given account in through LoginHelper, clicks the home tile and waits for the first
 * page of the grid. The tests then drive the grid with selection, D-pad keys, item clicks and the
 * options menu. They read cloud tasks from the adapter, toasts, and activities started in the
 * shadow application. Several tests also call VodPlayManager or LixianProxy directly, checking the
 * answers that the screens depend on.
 */
package com.cyvolio.xunleitv.lixian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.cyvolio.cloud.widget.FocusedGridView;
import com.cyvolio.downloadprovider.member.login.LoginHelper;
import com.cyvolio.downloadprovider.service.CloudTaskInfo;
import com.cyvolio.downloadprovider.service.DownloadService;
import com.cyvolio.downloadprovider.service.TaskInfo;
import com.cyvolio.xunleitv.AppHost;
import com.cyvolio.xunleitv.MainActivity;
import com.cyvolio.xunleitv.R;
import com.cyvolio.xunleitv.lixian.protocol.LixianProxy;
import com.cyvolio.xunleitv.ui.ThumbnailImageView;
import com.cyvolio.xunleitv.vod.protocol.VodPlayManager;
import com.cyvolio.xunleitv.vod.protocol.VodUrlGetInfo;
import com.cyvolio.xunleitv.vodplayer.VideoPlayerActivity;
import com.cyvolio.xunleitv.vodplayer.VideoPlayerParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The cloud (offline) task grid of a logged-in account: list, pages, play, download, failures. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class LixianActivityTest {

    /** From the home tile, logged in as the given account. */
    private static LixianActivity open(String user, String pwd) {
        // Set before launch, so every activity in the test starts outside touch mode.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false); // a TV: D-pad, no touch
        MainActivity main = AppHost.launch();
        // Logging in before the tile click makes the tile open the cloud list itself; logged out,
        // the same tile opens LoginActivity, as LoginTest shows.
        LoginHelper.getInstance().userLogin(user, pwd);
        AppHost.waitUntil("logged in", () -> LoginHelper.getInstance().isLogged());
        main.findViewById(R.id.view6).performClick();
        LixianActivity lixian = (LixianActivity) AppHost.next(main);
        AppHost.waitUntil("first page", () -> grid(lixian).getCount() > 0);
        return lixian;
    }

    /** The menu's one item, "下载" (it has no id), as the MENU key and a click pick it. */
    private static void download(LixianActivity a) {
        // Closing first makes the next action prepare the panel again from the activity's current
        // state; item id 0 picks the menu's single item.
        a.closeOptionsMenu();
        a.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, 0, 0);
        AppHost.idle();
    }

    private static FocusedGridView grid(LixianActivity a) {
        return (FocusedGridView) a.findViewById(R.id.lixian_gridview);
    }

    /**
     * Reads the adapter's data object rather than a child view, so it also works for positions
     * scrolled out of view.
     */
    private static CloudTaskInfo item(LixianActivity a, int position) {
        return (CloudTaskInfo) grid(a).getAdapter().getItem(position);
    }

    private static String text(LixianActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void homeTileListsVideoAndBtTasksWithPostersStatesAndSpace() {
        LixianActivity lixian = open("tvuser", "tvpass123");
        FocusedGridView grid = grid(lixian);
        // The account has a .txt task that the grid leaves out, so four entries remain.
        assertEquals("the .txt task is not listed", 4, grid.getCount());
        assertEquals("流浪地球.mp4", item(lixian, 0).mFileName);
        // Position 2 holds the task of type 5, which the later tests use as the BT task that is
        // neither played nor downloaded.
        assertEquals(5, item(lixian, 2).task_type);
        assertEquals("共4个资源", text(lixian, R.id.lixian_text_resource_num));
        assertEquals("离线空间：7GB/10GB", text(lixian, R.id.lixian_text_size));
        View first = grid.getChildAt(0);
        assertEquals("已完成", ((TextView) first.findViewById(R.id.lixian_gridview_state_text)).getText().toString());
        assertEquals("下载中", ((TextView) grid.getChildAt(1).findViewById(R.id.lixian_gridview_state_text)).getText().toString());
        ThumbnailImageView poster = (ThumbnailImageView) first.findViewById(R.id.lixian_gridview_image);
        // Posters load in the background, so the test waits until the image is a bitmap of the
        // expected width of 160 pixels.
        AppHost.waitUntil("poster", () -> {
            Drawable d = poster.getDrawable();
            return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 160;
        });
        AppHost.png(lixian, "lixian");
    }

    @Test
    public void downOnTheLastRowLoadsTheNextPage() {
        LixianActivity lixian = open("bigcloud", "bigcloud789");
        FocusedGridView grid = grid(lixian);
        // This account has 125 tasks, and the first page stops at 100.
        assertEquals(100, grid.getCount());
        grid.requestFocus();
        grid.setSelection(99);
        AppHost.idle();
        // DOWN on the last loaded item (99) is what asks for the next page; the 25 remaining tasks
        // are then added after the first 100.
        lixian.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        AppHost.waitUntil("second page", () -> grid.getCount() == 125);
        assertEquals("clip101.mp4", item(lixian, 100).mFileName);
        assertEquals("clip125.mp4", item(lixian, 124).mFileName);
        assertEquals("共125个资源", text(lixian, R.id.lixian_text_resource_num));

        grid.setSelection(124); // DOWN at the end asks for nothing more
        AppHost.idle();
        lixian.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        AppHost.idleFor(500);
        // Neither the count nor the header changes, so no further request added entries.
        assertEquals(125, grid.getCount());
        assertEquals("共125个资源", text(lixian, R.id.lixian_text_resource_num));
    }

    @Test
    public void playableTaskOpensThePlayerWhoseUrlComesFromTheCloud() {
        LixianActivity lixian = open("tvuser", "tvpass123");
        FocusedGridView grid = grid(lixian);
        // Clicking the BT item only shows a toast and starts nothing, so the next started activity
        // comes from the click on item 0.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        assertEquals("BT tasks are not played", "暂时没添加此类型的处理", ShadowToast.getTextOfLatestToast());
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        // The player receives the cloud task inside a serialised VideoPlayerParams, under this
        // exact key.
        VideoPlayerParams params = (VideoPlayerParams) intent.getSerializableExtra("intent_key_vod_player_params");
        CloudTaskInfo task = params.mOffLineInfo;
        assertEquals("流浪地球.mp4", task.mFileName);

        // the player asks VodPlayManager for the play URL of that cloud task
        List<Message> answers = new ArrayList<Message>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The looper recycles a message once handleMessage returns, so a copy is kept for
                // the assertions.
                answers.add(Message.obtain(msg));
            }
        };
        VodUrlGetInfo cpi = new VodUrlGetInfo();
        cpi.cid = task.cid;
        cpi.gcid = task.gcid;
        cpi.file_size = task.fileSize;
        cpi.file_name = task.mFileName;
        // Only the cid, gcid, size and name of the task are passed, as the player would pass them.
        VodPlayManager.getInstance().getVodPlayUrl(cpi, 1, handler);
        AppHost.waitUntil("play url", () -> !answers.isEmpty());
        assertEquals(1011, answers.get(0).what);
        assertEquals(0, answers.get(0).arg1);
        // The play URL is built from the task's gcid, so it shows that the answer belongs to this
        // task.
        assertEquals("http://vod.stub.local/media/" + task.gcid + "/normal.mp4", ((VodUrlGetInfo) answers.get(0).obj).normal_vod_url);

        cpi.gcid = "FFFF0000FFFF0000FFFF0000FFFF0000FFFF0000"; // no such cloud file
        VodPlayManager.getInstance().getVodPlayUrl(cpi, 1, handler);
        AppHost.waitUntil("refusal", () -> answers.size() == 2);
        // The unknown gcid comes back as a second message whose arg1 is 404.
        assertEquals(404, answers.get(1).arg1);
    }

    @Test
    public void menuDownloadCreatesALocalTaskOfTheSelectedCloudTask() {
        LixianActivity lixian = open("tvuser", "tvpass123");
        FocusedGridView grid = grid(lixian);
        // Selection, not a click, chooses which task the menu's download action works on.
        grid.setSelection(2); // the BT task has no single URL
        AppHost.idle();
        download(lixian);
        assertEquals("暂不支持此文件的下载", ShadowToast.getTextOfLatestToast());

        grid.setSelection(3);
        AppHost.idle();
        download(lixian);
        assertEquals("创建任务成功", ShadowToast.getTextOfLatestToast());
        // The local task is matched by the cloud task's URL, since it is the URL that is handed to
        // the download service.
        String url = item(lixian, 3).mUrl;
        AppHost.waitUntil("local task", () -> {
            for (TaskInfo t : DownloadService.getInstance().getAllTaskList()) {
                if (url.equals(t.mUrl)) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void failedOrBusyListRequestReachesTheObserver() {
        open("tvuser", "tvpass123");
        List<String> results = new ArrayList<String>();
        LixianProxy.LixianProxyInterface observer = new LixianProxy.LixianProxyInterface() {
            @Override
            public void onGetLixianTask(boolean ok, int total, int cur, ArrayList<CloudTaskInfo> tasks) {
                results.add(ok + " " + cur);
            }

            @Override
            public void onDelayLixianTask(boolean ok, int day, long id) {
            }

            @Override
            public void onDelLixianTask(boolean ok, long id) {
            }

            @Override
            public void onGetBTSubTask(boolean ok, ArrayList<CloudTaskInfo> subTasks) {
            }
        };
        LixianProxy proxy = new LixianProxy(observer);
        proxy.getLiXianTask(0, 100);
        // The second call is made before the first can be answered, so one of the two is refused
        // as busy.
        proxy.getLiXianTask(0, 100); // while the first is pending
        AppHost.waitUntil("both answered", () -> results.size() == 2);
        // The served answer carries cur 5 for this account, whose grid shows 4 entries.
        assertTrue("one list, one busy refusal: " + results, results.contains("true 5") && results.contains("false 0"));

        // After a logout, a list request is answered with failure instead of being sent.
        LoginHelper.getInstance().logout(true);
        AppHost.idle();
        proxy.getLiXianTask(0, 100);
        AppHost.waitUntil("refused", () -> results.size() == 3);
        assertFalse(results.get(2).startsWith("true"));
    }
}
