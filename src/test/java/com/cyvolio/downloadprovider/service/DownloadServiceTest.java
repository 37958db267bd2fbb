/*
 * Drives a started DownloadService through its public calls against the file server at
 * DownloadRoutes.HOST. Each test checks replies that arrive as Messages on a main-looper Handler,
 * task states polled from the service, and files written under the test's own download dir. setUp
 * resets the engine's static create spacing, starts the servers and the app, and points the
 * download path into the test's files. reply, find and createReply search the collected replies by
 * what and remove the ones they take. Every wait goes through waitFor, which keeps the engine's
 * looper moving while it polls.
 */
package com.cyvolio.downloadprovider.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cyvolio.downloadprovider.aidl.ExternTaskInfo;
import com.cyvolio.downloadprovider.businessutil.DownloadConfig;
import com.cyvolio.downloadprovider.service.test.TestDriverDownloadService;
import com.cyvolio.downloadprovider.task.bt.BtTaskItemFileInfo;
import com.cyvolio.stub.DownloadRoutes;
import com.cyvolio.stub.StubServer;
import com.cyvolio.xunleitv.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

/** DownloadService's calls for its callers, on the engine stand-in and the local file server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    /**
     * The size query sets the served file's length, which the tests compare with file.length();
     * kbps is added where a test needs the transfer to still be running.
     */
    private static final String FILES = "http://" + DownloadRoutes.HOST + "/files/";

    private DownloadService mService;
    private final List<Message> mReplies = new ArrayList<Message>();
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The copy is needed because the looper recycles msg once handleMessage returns, which
            // clears its what, args and obj.
            Message copy = Message.obtain();
            copy.copyFrom(msg);
            mReplies.add(copy);
        }
    };

    /** The create spacing's clock is static: a former test's later fake time would delay creates. */
    static void clearCreateSpacing() {
        // The fields are found by name through reflection, so renaming them in DownloadEngine
        // breaks this only when the test runs.
        ReflectionHelpers.setStaticField(DownloadEngine.class, "curCreateTaskTime", 0L);
        ReflectionHelpers.setStaticField(DownloadEngine.class, "delayTime", 0L);
    }

    /**
     * With no volume that reports a size (StatFs), DownloadConfig falls back to the root path
     * "/ThunderDownload/", which outlives the test; downloads go to the test's own dir instead.
     */
    public static void useTestDownloadDir(DownloadService service) {
        // Tests that restart the app call this again on the new service. The card test leaves it
        // out because the default path is what it checks.
        service.setDownloadPath(new File(RuntimeEnvironment.getApplication().getFilesDir(), "ThunderDownload").getPath());
    }

    @Before
    public void setUp() {
        clearCreateSpacing();
        AppHost.startServers();
        mService = AppHost.startApp();
        useTestDownloadDir(mService);
    }

    /**
     * AppHost.waitUntil, nudging the engine's work looper each round: under Robolectric a
     * background looper can miss the wake-up of the simulated clock, which stalls delayed work.
     */
    public static void waitFor(String what, BooleanSupplier cond) {
        AppHost.waitUntil(what, () -> {
            DownloadService ds = DownloadService.getInstance();
            if (ds != null) {
                // An empty post is enough: any queued message wakes the looper, and it then checks
                // its delayed work against the current clock.
                ds.getEngine().getAsynHandler().post(() -> { });
            }
            return cond.getAsBoolean();
        });
    }

    /** Waits until the engine's work thread has run what was posted to it, then idles the main looper. */
    private void drainEngine() {
        java.util.concurrent.atomic.AtomicBoolean done = new java.util.concurrent.atomic.AtomicBoolean();
        mService.getEngine().getAsynHandler().post(() -> done.set(true));
        // The flag is set by the last message posted, so once it is true, everything queued
        // earlier for immediate delivery has run.
        AppHost.waitUntil("engine drained", done::get);
        AppHost.idle();
    }

    private Message reply(final int what) {
        // Only the first matching reply is taken and removed, so a second reply with the same code
        // stays for a later call.
        waitFor("reply " + what, () -> find(what) != null);
        Message m = find(what);
        mReplies.remove(m);
        return m;
    }

    /**
     * Writes each reply as what/arg1/arg2 followed by a space, so a test can match one exact reply
     * by text, e.g. "108/0/1 ".
     */
    private String dump() {
        StringBuilder sb = new StringBuilder();
        for (Message m : mReplies) sb.append(m.what + "/" + m.arg1 + "/" + m.arg2 + " ");
        return sb.toString();
    }

    private Message find(int what) {
        for (Message m : mReplies) {
            if (m.what == what) {
                return m;
            }
        }
        return null;
    }

    /** Creates a task by URL and returns the reply (100 or 101). */
    private Message createReply(String url) {
        // Clearing first means only this create's reply can match 100 or 101, not one left over
        // from an earlier call.
        mReplies.clear();
        // The poster URL given here is the one the restart test reads back as mPosterUrl.
        assertTrue(mService.createDownloadTaskByUrl(url, null, 0, null, null, false, 0, null, 0, "http://p/1.jpg",
                mHandler));
        waitFor("create reply", () -> find(100) != null || find(101) != null);
        Message m = find(100) != null ? find(100) : find(101);
        mReplies.remove(m);
        return m;
    }

    private TaskInfo create(String url) {
        Message m = createReply(url);
        assertEquals("created: " + url + " error " + m.arg1, 100, m.what);
        return (TaskInfo) m.obj;
    }

    private void waitState(final TaskInfo t, final int state) {
        waitFor("state " + state, () -> mService.getTask(t.mTaskId) != null
                && mService.getTask(t.mTaskId).mTaskState == state);
    }

    private File torrent() throws Exception {
        // A three-file torrent in bencoding: a.txt in cd/ (100 bytes), b.mp4 (200) and c.mkv
        // (300), under the name series. Its pieces string is empty.
        String info = "d5:filesld6:lengthi100e4:pathl2:cd5:a.txteed6:lengthi200e4:pathl5:b.mp4eed6:lengthi300e"
                + "4:pathl5:c.mkveee4:name6:series12:piece lengthi16384e6:pieces0:e";
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "s.torrent");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(("d8:announce13:http://t/anno4:info" + info + "e").getBytes("UTF-8"));
        }
        return f;
    }

    @Test
    public void httpTaskDownloadsIntoTheDownloadPathAndTellsItsListeners() {
        mService.addTaskStateChangedListener(mHandler);
        mService.setOnTaskCompletedListener(mHandler);
        TaskInfo t = create(FILES + "movie.mp4?size=200000");
        waitState(t, 3);
        File file = new File(t.mFilePath, t.mFileName);
        assertEquals("movie.mp4", t.mFileName);
        assertEquals(200000, file.length());
        assertEquals(200000, mService.getTask(t.mTaskId).mFileSize);
        assertEquals(1, mService.getDownedTaskNum());
        assertEquals(1, mService.getFinishedTasks().size());
        assertEquals(file.getPath(), new File(mService.getTask(t.mTaskId).mFilePath, "movie.mp4").getPath());
        assertEquals(mService.getFileCid(file.getPath()), mService.getTask(t.mTaskId).cid);
        // The state wait polls the service, not the handler, so listener messages may still be
        // queued; idling delivers them before mReplies is scanned.
        AppHost.idle();
        boolean completed = false;
        boolean stateTold = false;
        for (Message m : mReplies) {
            completed |= m.what == 108 && m.arg1 == 3 && m.arg2 == t.mTaskId;
            stateTold |= m.what == 108 && m.arg1 == 1 && m.arg2 == 3;
        }
        assertTrue(completed && stateTold);
    }

    @Test
    public void wrappedAndOtherLinksBecomeTasksOfTheirKind() throws Exception {
        String real = FILES + "wrapped.apk?size=5000";
        // The real URL is wrapped between "AA" and "ZZ" before Base64, and decodeBase64 must strip
        // both. The slash added on create must change neither the name nor the stored URL.
        String thunder = "thunder://" + Base64.getEncoder().encodeToString(("AA" + real + "ZZ").getBytes("UTF-8"));
        assertEquals(real, mService.getEngine().decodeBase64(thunder));
        TaskInfo t = create(thunder + "/");
        assertEquals("wrapped.apk", t.mFileName);
        waitState(t, 3);
        assertEquals(real, mService.getDownloadTaskUrl(t.mTaskId));

        TaskInfo magnet = create("magnet:?xt=urn:btih:0123456789ABCDEF0123456789ABCDEF01234567&dn=show.mkv&xl=7000");
        assertEquals("show.mkv", magnet.mFileName);
        assertEquals(7000, magnet.mFileSize);
        TaskInfo ed2k = create("ed2k://|file|film%20one.avi|123456|0123456789ABCDEF0123456789ABCDEF|/");
        assertEquals(4, ed2k.mTaskType);
        assertEquals("film one.avi", ed2k.mFileName);
        // The wrapped task has already finished, so the running count of 2 is the magnet and ed2k
        // tasks.
        assertEquals(2, mService.getRunningTaskCount());
    }

    @Test
    public void createErrorsComeBackAs101() {
        // Creating the same URL again is refused with 102409 and hands back the existing task in
        // obj. Empty and malformed links give 102439 and a host-less URL is refused, so only the
        // first task is listed at the end.
        TaskInfo t = create(FILES + "same.bin?size=1000");
        Message again = createReply(FILES + "same.bin?size=1000");
        assertEquals(101, again.what);
        assertEquals(102409, again.arg1);
        assertEquals(t.mTaskId, ((TaskInfo) again.obj).mTaskId);
        assertEquals("same.bin", ((TaskInfo) again.obj).mFileName);
        assertEquals(102439, createReply("").arg1);
        assertEquals(102439, createReply("not a link").arg1);
        assertEquals(101, createReply("http:///nohost").what);
        assertEquals(1, mService.getAllTaskList().size());
    }

    @Test
    public void cidAndGcidTasksFetchTheResourceFromTheHub() {
        // The first download supplies the cid and gcid the later creates use.
        TaskInfo first = create(FILES + "hub.mp4?size=30000");
        waitState(first, 3);
        TaskInfo done = mService.getTask(first.mTaskId);
        String cid = done.cid;
        String gcid = done.gcid;
        // Flag 1 deletes the file along with the task, as the pause test checks; reply 7 with arg1
        // 0 confirms the delete.
        mService.deleteDownloadTask(first.mTaskId, 1, mHandler);
        assertEquals(0, reply(7).arg1);
        mService.createDownloadTaskByCid("bycid.mp4", null, cid, 30000, false, 0, null, 0, null, mHandler);
        TaskInfo byCid = (TaskInfo) reply(100).obj;
        waitState(byCid, 3);
        assertEquals(cid, mService.getFileCid(new File(byCid.mFilePath, "bycid.mp4").getPath()));
        // byCid is still listed with the same content, so this gcid create is refused.
        mService.createDownloadTaskByGcid("bygcid.mp4", null, gcid, 30000, false, 0, null, 0, null, mHandler);
        assertEquals("same content as a task", 102409, reply(101).arg1);
        // With byCid and its file gone, the same gcid create goes ahead and downloads content with
        // the first task's cid.
        mService.deleteDownloadTask(byCid.mTaskId, 1, mHandler);
        reply(7);
        mService.createDownloadTaskByGcid("bygcid.mp4", null, gcid, 30000, false, 0, null, 0, null, mHandler);
        TaskInfo byGcid = (TaskInfo) reply(100).obj;
        waitState(byGcid, 3);
        assertEquals(cid, mService.getFileCid(new File(byGcid.mFilePath, "bygcid.mp4").getPath()));
        // A cid of "00" is still accepted with 100, but the task ends in state 4.
        mService.createDownloadTaskByCid("x", null, "00", 1, false, 0, null, 0, null, mHandler);
        TaskInfo unknown = (TaskInfo) reply(100).obj;
        waitState(unknown, 4);
    }

    @Test
    public void btTaskFromTorrentWithChosenFiles() throws Exception {
        // Seed info gives each file's name apart from its folder, so a.txt reports cd/. Indices 0
        // and 2 pick a.txt and c.mkv, whose 100 and 300 bytes make the task's 400.
        File tor = torrent();
        TorrentSeedInfo[] seeds = mService.getTorrentSeedInfo(tor.getPath());
        assertEquals(3, seeds.length);
        assertEquals("a.txt", seeds[0].mFileName);
        assertEquals("cd/", seeds[0].mFilePath);
        mService.createBtTask(tor.getPath(), null, new int[] {0, 2}, false, 0, mHandler);
        TaskInfo bt = (TaskInfo) reply(100).obj;
        assertEquals(1, bt.mTaskType);
        assertEquals("series", bt.mFileName);
        assertEquals(400, bt.mFileSize);
        assertEquals(3, mService.getBtTotalFileCount(bt.mTaskId));
        // Only the length is checked: 40 characters, as a 20-byte hash has in hex.
        assertEquals(40, mService.getTaskInfoId(bt.mTaskId).length());
        assertEquals(tor.getPath(), mService.getTorrentpath(bt.mTaskId));
        // The page from index 1 yields b.mp4, not chosen at create, and c.mkv, chosen, as the two
        // mNeedDonwload checks confirm.
        TorrentSeedInfo[] page = mService.getTorrentSeedInfos(bt.mTaskId, 1, 3);
        assertEquals(Arrays.asList("b.mp4", "c.mkv"), Arrays.asList(page[0].mFileName, page[1].mFileName));
        assertEquals(300, page[1].mFileSize);
        assertFalse(mService.getBtTaskFileInfo(bt.mTaskId, page[0].mFileIndex).mNeedDonwload);
        assertTrue(mService.getBtTaskFileInfo(bt.mTaskId, page[1].mFileIndex).mNeedDonwload);

        mService.getBTTaskFileList(bt.mTaskId, mHandler);
        List<BtTaskItemFileInfo> files = (List<BtTaskItemFileInfo>) reply(109).obj;
        assertEquals(Arrays.asList("a.txt", "c.mkv"), Arrays.asList(files.get(0).mFileName, files.get(1).mFileName));
        // createBtSubTask with {1} replaces the chosen set rather than adding to it: afterwards
        // b.mp4 is wanted and a.txt, chosen at create, is not.
        assertTrue(mService.createBtSubTask(bt.mTaskId, new int[] {1}));
        assertTrue(mService.getBtTaskFileInfo(bt.mTaskId, 1).mNeedDonwload);
        assertFalse(mService.getBtTaskFileInfo(bt.mTaskId, 0).mNeedDonwload);
        assertEquals(200, mService.getBtTaskFileInfo(bt.mTaskId, 1).mFileSize);

        // A second task from the same torrent is refused with 102409 whatever files it picks. Once
        // the torrent file is deleted, the file-list request answers 112 instead of 109.
        mService.createBtTask(tor.getPath(), null, new int[] {0}, false, 0, mHandler);
        assertEquals(102409, reply(101).arg1);
        assertTrue(tor.delete());
        mService.getBTTaskFileList(bt.mTaskId, mHandler);
        reply(112);
    }

    @Test
    public void btTaskFetchesItsChosenFilesFromTheSeedAndWaitsWhereNoneSeeds() throws Exception {
        // This task and the sampler task run side by side: the sampler one completes with only its
        // chosen files, while this one must stay in state 1 with no speed and no folder.
        mService.createBtTask(torrent().getPath(), null, null, false, 0, mHandler);
        TaskInfo unseeded = (TaskInfo) reply(100).obj;
        File tor = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sampler.torrent");
        Files.write(tor.toPath(), StubServer.resource("seeds/sampler.torrent"));
        // Indices 0 and 2 must give readme.txt and notes/two.txt, never notes/one.txt, and the
        // task size is the sum of the two chosen files.
        mService.createBtTask(tor.getPath(), null, new int[] {0, 2}, false, 0, mHandler);
        TaskInfo bt = (TaskInfo) reply(100).obj;
        waitState(bt, 3);
        File dir = new File(bt.mFilePath, "sampler");
        byte[] readme = StubServer.resource("seeds/sampler/readme.txt");
        byte[] two = StubServer.resource("seeds/sampler/notes/two.txt");
        assertArrayEquals(readme, Files.readAllBytes(new File(dir, "readme.txt").toPath()));
        assertArrayEquals(two, Files.readAllBytes(new File(dir, "notes/two.txt").toPath()));
        assertFalse(new File(dir, "notes/one.txt").exists());
        assertEquals(readme.length + two.length, mService.getTask(bt.mTaskId).mFileSize);
        // The extra 1.5 s of simulated time gives the unseeded task a chance to move before its
        // state and speed are checked.
        AppHost.idleFor(1500);
        assertEquals(1, mService.getTask(unseeded.mTaskId).mTaskState);
        assertEquals(0, mService.getTask(unseeded.mTaskId).mDownloadSpeed);
        assertFalse(new File(unseeded.mFilePath, "series").exists());
    }

    @Test
    public void pauseResumeAndSingleDelete() throws Exception {
        mService.addTaskStateChangedListener(mHandler);
        // The 100 kbps rate keeps the 300000-byte file in progress; waiting for bytes on disk
        // makes the pause land after the transfer has begun.
        TaskInfo t = create(FILES + "slow.bin?size=300000&kbps=100");
        waitState(t, 1);
        waitFor("some bytes", () -> new File(t.mFilePath, "slow.bin").length() > 0);
        mService.pauseDownloadTask(t.mTaskId, mHandler);
        assertEquals(0, reply(104).arg1);
        waitState(t, 2);
        // Pausing a task that is already paused replies 105 rather than 104. Resuming an unknown
        // id replies 107 with arg1 -1.
        mService.pauseDownloadTask(t.mTaskId, mHandler);
        assertEquals(105, reply(105).what);
        mService.resumeDownloadTask(t.mTaskId, mHandler);
        assertEquals(0, reply(106).arg1);
        mService.resumeDownloadTask(9999, mHandler);
        assertEquals(-1, reply(107).arg1);
        waitState(t, 3);
        File file = new File(t.mFilePath, "slow.bin");
        assertEquals(300000, file.length());
        // Read while the file still exists; the last length check uses this copy after the file is
        // gone.
        byte[] fresh = Files.readAllBytes(file.toPath());
        assertEquals(mService.getFileCid(file.getPath()), mService.getTask(t.mTaskId).cid);

        mReplies.clear();
        // Flag 0 removes the task but keeps the file. The state listener gets 108 with state 5,
        // both in arg2 and in the task object.
        mService.deleteDownloadTask(t.mTaskId, 0, mHandler);
        Message deleted = reply(7);
        assertEquals(t.mTaskId, deleted.arg2);
        Message state = reply(108);
        assertEquals(5, state.arg2);
        assertEquals(5, ((TaskInfo) state.obj).mTaskState);
        assertTrue("file kept", file.exists());
        assertNull(mService.getTask(t.mTaskId));
        // The same URL is accepted again once the first task is gone, and deleting it with flag 1
        // removes the file at that same path.
        TaskInfo again = create(FILES + "slow.bin?size=300000&kbps=100");
        mService.deleteDownloadTask(again.mTaskId, 1, mHandler);
        reply(7);
        assertFalse("file deleted", file.exists());
        assertEquals(300000, fresh.length);
    }

    @Test
    public void batchOperationsCountUnknownIdsOnce() {
        // Id 77 is no task, so each batch reply lists it as failed, and arg1 is 1 for that one
        // unknown id.
        TaskInfo a = create(FILES + "a.bin?size=400000&kbps=50");
        TaskInfo b = create(FILES + "b.bin?size=400000&kbps=50");
        waitState(a, 1);
        waitState(b, 1);
        mService.pauseTasks(new ArrayList<Integer>(Arrays.asList(a.mTaskId, b.mTaskId, 77)), mHandler);
        Message paused = reply(98);
        assertEquals(1, paused.arg1);
        TaskInfo.BatchOperationResult r = (TaskInfo.BatchOperationResult) paused.obj;
        assertEquals(Arrays.asList(77), r.mFailedList);
        assertEquals(2, r.mSuccessList.size());
        waitState(a, 2);
        waitState(b, 2);
        mService.startTasks(new ArrayList<Integer>(Arrays.asList(77, a.mTaskId)), mHandler);
        Message started = reply(97);
        assertEquals(1, started.arg1);
        waitState(a, 1);
        assertEquals(2, mService.getTask(b.mTaskId).mTaskState);
        // deleteTasks reports each deleted task as 113 and then the whole list as 99; the unknown
        // 77 shows up in neither.
        mService.deleteTasks(new ArrayList<Integer>(Arrays.asList(77, b.mTaskId)), true, mHandler);
        Message step = reply(113);
        assertEquals(b.mTaskId, ((TaskInfo) step.obj).mTaskId);
        List<TaskInfo> gone = (List<TaskInfo>) reply(99).obj;
        assertEquals(1, gone.size());
        assertEquals(b.mTaskId, gone.get(0).mTaskId);
        assertNotNull("the other task stays", mService.getTask(a.mTaskId));
        assertNull(mService.getTask(b.mTaskId));
        // With a paused and no other task left, startAllTasksIfAllTasksPaused must start it again.
        mService.pauseAllDownloadTasks(mHandler);
        assertEquals(0, reply(98).arg1);
        waitState(a, 2);
        mService.startAllTasksIfAllTasksPaused();
        waitState(a, 1);
    }

    @Test
    public void progressListenerSeesRisingProgressAndSettingsApply() {
        // Both limits are set before any task exists. A speed value of 0 still lets tasks finish,
        // and tasks created afterwards use the new path with a trailing slash.
        assertEquals(0, mService.setGlobalTaskNum(1));
        assertEquals(0, mService.setGlobalDownSpeed(0));
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "elsewhere");
        mService.setDownloadPath(dir.getPath());
        mService.startTaskProgressByHandler(mHandler);
        // The first 10001 reply is used up here, so later checks see only fresh polls.
        reply(10001);
        TaskInfo a = create(FILES + "p1.bin?size=400000&kbps=100");
        TaskInfo b = create(FILES + "p2.bin?size=1000");
        assertEquals(dir.getPath() + "/", a.mFilePath);
        waitState(a, 1);
        // b waits at state 0 while a holds the only slot, and finishes once a's slow transfer
        // ends.
        assertEquals("one task at a time", 0, mService.getTask(b.mTaskId).mTaskState);
        final int[] seen = {0};
        // Each round moves the clock 1.5 s, reads the first 10001 list and clears the replies,
        // until a shows progress strictly between 0 and 100.
        waitFor("progress", () -> {
            AppHost.idleFor(1500);
            Message m = find(10001);
            mReplies.clear();
            for (TaskInfo t : m == null ? new ArrayList<TaskInfo>() : (List<TaskInfo>) m.obj) {
                if (t.mTaskId == a.mTaskId && t.mTaskProgress > 0 && t.mTaskProgress < 100) {
                    seen[0] = t.mTaskProgress;
                }
            }
            return seen[0] > 0;
        });
        assertTrue(mService.getDownloadingTotalSpeed() > 0);
        waitState(b, 3);
        assertTrue(new File(dir, "p2.bin").exists());
    }

    @Test
    public void externalBinderAndTestDriver() throws Exception {
        // The binder creates a task from a URL, then finds it by that URL; a URL with no task
        // gives null.
        DownloadService.BinderWrapper binder = (DownloadService.BinderWrapper) mService.onBind(new Intent());
        String url = FILES + "ext.apk?size=2000";
        assertTrue(binder.createTaskByUrl(url, "ext.apk", "1", "2"));
        waitFor("extern task", () -> mService.getAllTaskList().size() == 1);
        mService.createBtTask(torrent().getPath(), null, null, false, 0, mHandler);
        reply(100);
        ExternTaskInfo info = binder.getTaskInfo(url);
        assertEquals("ext.apk", info.mFileName);
        assertNull(binder.getTaskInfo(FILES + "other"));
        // The BT task, second in the list, must carry report type 4.
        assertEquals(4, mService.getTask(mService.getAllTaskList().get(1).mTaskId).mTaskReportType);

        // The driver's task is read back as the first entry of the list and must finish; the
        // driver's delete must also remove its file.
        TestDriverDownloadService driver = new TestDriverDownloadService(RuntimeEnvironment.getApplication());
        driver.createDownloadTask();
        waitFor("driver task", () -> mService.getAllTaskList().size() == 3);
        TaskInfo t = mService.getAllTaskList().get(0);
        waitState(t, 3);
        driver.deleteDownloadTask(t.mTaskId);
        waitFor("driver delete", () -> mService.getTask(t.mTaskId) == null);
        assertFalse(new File(t.mFilePath, t.mFileName).exists());
    }

    @Test
    public void tasksSurviveARestartWithTheirAdditionInfo() {
        // Three tasks are left before the simulated restart: one finished, one force-paused and
        // one running. After it, the finished one keeps its name, poster URL and cid; the paused
        // one stays paused until forceResumeTask; and the running one must go on by itself to its
        // full length.
        TaskInfo done = create(FILES + "keep.mp4?size=3000");
        waitState(done, 3);
        TaskInfo paused = create(FILES + "half.bin?size=300000&kbps=100");
        waitState(paused, 1);
        mService.forcePauseTask(paused.mTaskId);
        waitState(paused, 2);
        TaskInfo running = create(FILES + "run.bin?size=400000&kbps=50");
        waitState(running, 1);

        RuntimeEnvironment.getApplication().onCreate(); // a new process: the app starts again
        mService = AppHost.startApp();
        useTestDownloadDir(mService);
        waitFor("tasks loaded", () -> mService.getAllTaskList().size() == 3);
        TaskInfo k = mService.getTask(done.mTaskId);
        assertEquals(3, k.mTaskState);
        assertEquals("keep.mp4", k.mFileName);
        assertEquals("http://p/1.jpg", k.mPosterUrl);
        assertNotNull(k.cid);
        assertEquals(2, mService.getTask(paused.mTaskId).mTaskState);
        assertEquals(0, mService.forceResumeTask(paused.mTaskId));
        waitState(paused, 3);
        assertEquals(300000, new File(paused.mFilePath, "half.bin").length());
        waitState(running, 3);
        assertEquals(400000, new File(running.mFilePath, "run.bin").length());
    }

    @Test
    public void downloadsGoToTheInternalCardWhenTheChosenCardIsGone() {
        // a former start chose the external card, which is no longer in the device
        DownloadConfig.setRealDownloadPath(RuntimeEnvironment.getApplication(), 2, DownloadConfig.DOWNLOAD_DIR_NAME);
        // Restarting with choice 2 recorded and no such card present puts new tasks under
        // ThunderDownload in the directory Environment reports; useTestDownloadDir is left out,
        // because that path is the point.
        RuntimeEnvironment.getApplication().onCreate();
        mService = AppHost.startApp();
        TaskInfo t = create(FILES + "card.bin?size=1000");
        assertEquals(Environment.getExternalStorageDirectory().getPath() + "/ThunderDownload/", t.mFilePath);
        waitState(t, 3);
    }

    @Test
    public void stoppingTheServiceStopsItsDownloads() throws Exception {
        TaskInfo t = create(FILES + "stop.bin?size=2000000&kbps=50");
        File file = new File(t.mFilePath, "stop.bin");
        waitFor("some bytes", () -> file.length() > 0);
        // The engine's work thread is taken before stopping, so the test can wait for it to end.
        Thread work = mService.getEngine().getAsynHandler().getLooper().getThread();
        // the stop comes while the engine's thread is still busy, e.g. with a polling pass
        java.util.concurrent.CountDownLatch busy = new java.util.concurrent.CountDownLatch(1);
        // The latch holds the thread in a posted task so that stop arrives while it is busy.
        // Releasing the latch after stop lets the thread see the stop and end.
        mService.getEngine().getAsynHandler().post(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        DownloadService.stop();
        busy.countDown();
        AppHost.waitUntil("engine thread ended", () -> !work.isAlive());
        long stopped = file.length();
        // Half a second of real time with no growth shows that the transfer stopped along with the
        // thread.
        Thread.sleep(500);
        assertEquals(stopped, file.length());
        // the host's next start clears a stopped app as it clears a running one
        ReflectionHelpers.setStaticField(DownloadService.class, "mStaticService", mService);
    }

    @Test
    public void wifiComingBackRestartsTasksThatFailedForLackOfNetwork() {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the resumed task must fail with code 40000.
        shadowOf(cm).setActiveNetworkInfo(null);
        mService.addTaskStateChangedListener(mHandler);
        // Created paused and then resumed, so that the failure reaches a task the app already lists.
        mReplies.clear();
        // The sixth argument, true, creates the task paused, so state 2 is awaited before it is
        // resumed.
        assertTrue(mService.createDownloadTaskByUrl("http://127.0.0.1:1/offline.bin", null, 0, null, null, true, 0,
                null, 0, null, mHandler));
        TaskInfo t = (TaskInfo) reply(100).obj;
        waitState(t, 2);
        assertEquals(0, mService.forceResumeTask(t.mTaskId));
        waitState(t, 4);
        assertEquals(40000, mService.getTask(t.mTaskId).mTaskFailedCode);
        mReplies.clear();
        // A connected Wi-Fi network plus the connectivity broadcast must restart the failed task,
        // seen as a 108 reply with arg1 0 and arg2 1; the retry then fails again, this time with
        // 130.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("restarted", () -> dump().contains("108/0/1 "));
        waitState(t, 4);
        assertEquals(130, mService.getTask(t.mTaskId).mTaskFailedCode);
    }

    @Test
    public void screenOffStopsTheProgressPollUntilItIsOn() {
        TaskInfo t = create(FILES + "screen.bin?size=2000000&kbps=50");
        waitState(t, 1);
        mService.startTaskProgressByHandler(mHandler);
        mReplies.clear();
        waitFor("the poll runs", () -> find(10001) != null);
        // After screen off, the engine and the main looper are drained and 3 more seconds pass, so
        // any poll already scheduled arrives before the replies are cleared.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        drainEngine();
        AppHost.idleFor(3000);
        drainEngine();
        mReplies.clear();
        // 4.5 s of simulated time with no 10001 shows the poll has stopped; after screen on it
        // must send again.
        AppHost.idleFor(4500);
        drainEngine();
        assertNull("no poll while the screen is off", find(10001));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        waitFor("the poll runs again", () -> find(10001) != null);
    }
}
