/*
 * Robolectric tests of the download screen on a landscape 960x540 TV layout, which reach it the
 * way a user does: launch MainActivity, click the home tile, and take the activity that click
 * started. Tasks enter either through DownloadService directly or through the options menu's
 * create dialog. Each test then polls with waitFor and reads what the GridView and header views
 * show. Before every test the engine's static create-spacing fields are reset, so tests can run in
 * any order. Downloads go to a test directory set on the service singleton, and URLs point at a
 * local file route whose query sets the served size.
 */
package com.cyvolio.xunleitv.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvolio.downloadprovider.service.DownloadEngine;
import com.cyvolio.downloadprovider.service.DownloadService;
import com.cyvolio.downloadprovider.service.DownloadServiceTest;
import com.cyvolio.downloadprovider.service.TaskInfo;
import com.cyvolio.stub.DownloadRoutes;
import com.cyvolio.xunleitv.AppHost;
import com.cyvolio.xunleitv.MainActivity;
import com.cyvolio.xunleitv.R;
import com.cyvolio.xunleitv.dialog.TestDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The download screen: opened from the home tile, it lists the tasks; its menu creates one. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class DownloadActivityTest {
    /**
     * Base URL of the file route; the size query parameter is the byte count served, which
     * menuDialogCreatesATaskThatDownloadsToTheEnd checks as the final file length.
     */
    private static final String FILES = "http://" + DownloadRoutes.HOST + "/files/";

    /** The create spacing's clock is static: a former test's later fake time would delay creates. */
    @Before
    public void clearCreateSpacing() {
        // The fields are private statics, so reflection is the only way in; both are zeroed
        // because either one left over can hold back the first create of this test.
        ReflectionHelpers.setStaticField(DownloadEngine.class, "curCreateTaskTime", 0L);
        ReflectionHelpers.setStaticField(DownloadEngine.class, "delayTime", 0L);
    }

    /**
     * Returns the download screen with the service already bound to the test download directory;
     * the directory must be set before the tile click so that tasks created from the screen land
     * there.
     */
    private DownloadActivity open() {
        MainActivity main = AppHost.launch();
        DownloadServiceTest.useTestDownloadDir(DownloadService.getInstance());
        main.findViewById(R.id.view4).performClick();
        return (DownloadActivity) AppHost.next(main);
    }

    private View item(DownloadActivity activity, int position) {
        GridView grid = (GridView) activity.findViewById(R.id.gridview);
        // A GridView only creates its child views once measured and laid out; without this,
        // getChildAt would return null even when tasks are listed.
        grid.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 960, 480);
        // Gives null when the position has no child, which is what the waits use for "not listed
        // yet" and "removed".
        return grid.getChildAt(position);
    }

    private String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    /** The menu's item opens the create dialog (TestDialog); the URL typed in is committed and it closes. */
    private void createByDialog(DownloadActivity activity, String url) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        ((org.robolectric.fakes.RoboMenuItem) menu.findItem(R.id.menu_download)).click();
        // The latest dialog is the one the menu click just showed, so it is cast straight to
        // TestDialog.
        TestDialog dlg = (TestDialog) ShadowDialog.getLatestDialog();
        assertTrue(dlg.isShowing());
        assertTrue(dlg.mUrl.getText().toString().startsWith("http://")); // prefilled
        dlg.mUrl.setText(url);
        dlg.mCommitBtn.performClick();
        // The commit's work is posted, so the looper has to run before the dialog can be seen
        // closed.
        AppHost.idle();
        assertFalse(dlg.isShowing());
    }

    @Test
    public void homeTileOpensTheListWithCountAndStorageBar() {
        AppHost.startServers();
        DownloadService service = AppHost.startApp();
        DownloadServiceTest.useTestDownloadDir(service);
        // Created with the sixth argument true, this task shows as paused in the list;
        // aClosedListNoLongerFollowsTheService passes false and waits for its task to finish.
        service.createDownloadTaskByUrl(FILES + "list.mp4?size=1000", null, 0, null, null, true, 0, null, 0, null,
                null);
        DownloadServiceTest.waitFor("task", () -> service.getAllTaskList().size() == 1);
        // ShadowStatFs uses 4096-byte blocks: 4 Mi blocks give 16 GiB total and 1 Mi available
        // blocks give 4 GiB free, so 12 of 16 GiB are used, 75%, which selects the drawable
        // checked below.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 4 * 1024 * 1024, 1024 * 1024, 1024 * 1024);
        DownloadActivity activity = open();
        View item = item(activity, 0);
        assertEquals("list.mp4", text(item, R.id.name));
        assertTrue(text(item, R.id.state).startsWith("state = STATE_PAUSED"));
        assertEquals("当前共有资源：1", ((TextView) activity.findViewById(R.id.tv_task_cnt)).getText().toString());
        TextView disk = (TextView) activity.findViewById(R.id.tv_disk_space);
        assertTrue(disk.getText().toString().startsWith("内存："));
        assertEquals("12 of 16 GB used: 75%", R.drawable.disk_space_15,
                shadowOf(disk.getCompoundDrawables()[2]).getCreatedFromResId());
        // A non-empty PNG of the screen shows that native graphics mode rendered it.
        assertTrue(AppHost.png(activity, "download_list").length() > 0);
    }

    @Test
    public void menuDialogCreatesATaskThatDownloadsToTheEnd() {
        DownloadActivity activity = open();
        createByDialog(activity, FILES + "dialog.apk?size=300000&kbps=100");
        assertEquals("创建成功", ShadowToast.getTextOfLatestToast());
        // The grid fills in asynchronously after the create, so the first row is polled for
        // instead of read at once.
        DownloadServiceTest.waitFor("listed", () -> item(activity, 0) != null);
        View item = item(activity, 0);
        assertEquals("dialog.apk", text(item, R.id.name));
        DownloadServiceTest.waitFor("progress shows", () -> {
            // Each poll moves the fake clock on 1.5 seconds, letting the screen's periodic refresh
            // run and the throttled download move forward between reads.
            AppHost.idleFor(1500);
            View it = item(activity, 0);
            int p = ((ProgressBar) it.findViewById(R.id.progress)).getProgress();
            // Progress must be seen strictly between 0 and 100 while the bar is visible, which
            // proves an intermediate state was drawn and not only the end.
            return it.findViewById(R.id.progress).getVisibility() == View.VISIBLE && p > 0 && p < 100;
        });
        DownloadServiceTest.waitFor("finished", () -> text(item(activity, 0), R.id.state).startsWith("state = STATE_SUCCESS"));
        TaskInfo t = DownloadService.getInstance().getAllTaskList().get(0);
        // The file on disk must hold exactly the byte count asked for in the URL, so a short or
        // padded download fails here.
        assertEquals(300000, new File(t.mFilePath, "dialog.apk").length());
        assertEquals(View.GONE, item(activity, 0).findViewById(R.id.progress).getVisibility());
        assertEquals("当前共有资源：1", ((TextView) activity.findViewById(R.id.tv_task_cnt)).getText().toString());

        // Deleting through the service, not the screen, checks that the grid follows the service's
        // removals.
        DownloadService.getInstance().deleteDownloadTask(t.mTaskId, 1, null);
        DownloadServiceTest.waitFor("removed from the grid", () -> item(activity, 0) == null);
    }

    @Test
    public void aClosedListNoLongerFollowsTheService() {
        DownloadActivity activity = open();
        // Once finished, the activity's views still exist but must no longer be updated by the
        // service.
        activity.finish();
        AppHost.idle();
        DownloadService service = DownloadService.getInstance();
        service.createDownloadTaskByUrl(FILES + "later.bin?size=1000", null, 0, null, null, false, 0, null, 0, null, null);
        DownloadServiceTest.waitFor("finished", () -> service.getAllTaskList().size() == 1
                && service.getAllTaskList().get(0).mTaskState == 3);
        AppHost.idleFor(1500);
        // Count and grid keep their values from when the screen was closed, even though the
        // service now holds one task.
        assertEquals("当前共有资源：0", ((TextView) activity.findViewById(R.id.tv_task_cnt)).getText().toString());
        assertNull(item(activity, 0));
    }

    @Test
    public void emptyOrInvalidUrlAddsNoTask() {
        DownloadActivity activity = open();
        // Both inputs go through the same commit path as a valid URL, and the dialog closes either
        // way.
        createByDialog(activity, "");
        createByDialog(activity, "no link");
        // Three seconds of fake time is enough for any create that had been accepted to show in
        // the service's list.
        AppHost.idleFor(3000);
        assertEquals(0, DownloadService.getInstance().getAllTaskList().size());
        assertEquals("当前共有资源：0", ((TextView) activity.findViewById(R.id.tv_task_cnt)).getText().toString());
    }
}
