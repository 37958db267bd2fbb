/*
 * Walks the cloud test screen through one session in a fixed order. The steps are: a refused login
 * with the prefilled account, a successful login, listing tasks, loading a BT task's files,
 * extending one task's lifetime, deleting another, and listing again. Each step types into the
 * screen's EditText fields, clicks a button, and waits on either a toast or text in the output
 * field edit5. Steps depend on earlier ones, because every index refers to the list the screen
 * holds from its fetches.
 */
package com.cyvolio.xunleitv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.cyvolio.downloadprovider.service.CloudTaskInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The cloud test screen, started by an explicit intent: login, list, BT files, delay and delete. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class TestLiXianActivityTest {
    private TestLiXianActivity screen;

    private void type(int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Clicks, then idles so the work posted by the click runs before the next check.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        AppHost.idle();
    }

    private String output() {
        return ((EditText) screen.findViewById(R.id.edit5)).getText().toString();
    }

    /**
     * Polls until the output field contains the text, re-reading the field on each poll.
     */
    private void waitFor(String text) {
        AppHost.waitUntil(text, () -> output().contains(text));
    }

    @Test
    public void logsInListsShowsBtFilesAndDelaysAndDeletesTasks() {
        AppHost.startApp();
        screen = AppHost.start(TestLiXianActivity.class, new Intent(RuntimeEnvironment.getApplication(), TestLiXianActivity.class));
        assertEquals("sample_user", ((EditText) screen.findViewById(R.id.edit1)).getText().toString());
        // The task button stays disabled until a login succeeds.
        assertFalse(screen.findViewById(R.id.getTask).isEnabled());
        click(R.id.login); // the sample account does not exist
        // Waits for the latest toast to equal the fixed failure text.
        AppHost.waitUntil("refused", () -> "登录失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.findViewById(R.id.getTask).isEnabled());

        type(R.id.edit1, "tvuser");
        type(R.id.edit2, "tvpass123");
        click(R.id.login);
        AppHost.waitUntil("logged in", () -> screen.findViewById(R.id.getTask).isEnabled());
        click(R.id.getTask);
        waitFor("total_num 5 current_num 5");
        List<CloudTaskInfo> tasks = screen.mCloudTaskInfos;
        // The reply reports 5 tasks, but the screen keeps only 4 after dropping the .txt one.
        assertEquals("the .txt task is filtered out", 4, tasks.size());
        assertTrue(output().contains("mFileName=流浪地球.mp4"));

        // Index 0 is not a BT task and is refused with a toast. Index 2 below loads three files.
        type(R.id.bt_index, "0");
        click(R.id.bt);
        assertEquals("此任务不是BT任务", ShadowToast.getTextOfLatestToast());
        type(R.id.bt_index, "2");
        click(R.id.bt);
        waitFor("isSuccess = true");
        assertEquals(3, screen.mBTTaskInfos.size());
        assertTrue(output().contains("mFileName=花絮.avi"));

        type(R.id.delay_index, "1");
        click(R.id.delay);
        // The reply for index 1 names task 7002 with 14 days, so index 1 maps to 7002 and index 0
        // below maps to 7001.
        waitFor("result:0days:14task_id:7002");
        type(R.id.del_index, "0");
        click(R.id.del);
        waitFor("result:0mLxTaskId:7001");
        // A second delete with the same index reaches the server again and now gets result 1.
        click(R.id.del); // the screen's list still holds the deleted task
        waitFor("result:1mLxTaskId:7001");
        // A non-numeric index is refused with a toast.
        type(R.id.del_index, "x");
        click(R.id.del);
        assertEquals("字符有问题", ShadowToast.getTextOfLatestToast());

        click(R.id.getTask); // the cloud now answers without the deleted task, the delayed one kept longer
        // tasks is the same list object as screen.mCloudTaskInfos, so the wait sees the new fetch
        // appended to it. The second reply has 4 tasks, the .txt one is dropped, and the 3 that
        // remain join the 4 already held, making 7.
        AppHost.waitUntil("second list", () -> tasks.size() == 7);
        // Index 4 is the first entry from the second fetch. Task 7002 now carries the 14 days set
        // by the delay.
        assertEquals(7002L, tasks.get(4).mLxTaskId);
        assertEquals(14, tasks.get(4).live_time);
        for (CloudTaskInfo t : tasks.subList(4, 7)) {
            assertTrue(t.mLxTaskId != 7001L);
        }
    }
}
