/*
 * Drives VodPlayManager's requests against the VOD server AppHost starts, logged in as one of two
 * test accounts, and reads the replies posted to a main-looper Handler. A reply is a Message whose
 * what names the request and whose arg1 holds the result code, 0 on success or a VodConstant
 * error, with the payload in obj or the data bundle. reply takes replies in arrival order and
 * fails on an unexpected what. Some calls answer synchronously instead, such as reqLastPlayPos and
 * reqSynchroAddToYiBo.
 */
package com.cyvolio.xunleitv.vod.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cyvolio.downloadprovider.member.login.LoginHelper;
import com.cyvolio.downloadprovider.service.DownloadService;
import com.cyvolio.xunleitv.AppHost;
import com.cyvolio.xunleitv.vod.protocol.VodPlayData.StructBatchOperateRet;
import com.cyvolio.xunleitv.vod.protocol.VodPlayData.VodSpaceData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/** VodPlayManager's calls through VodPlayEngine to the VOD server, per account. */
@RunWith(RobolectricTestRunner.class)
public class VodPlayManagerTest {
    private final List<Message> replies = new ArrayList<Message>();
    /**
     * Copied because the looper recycles the original once handleMessage returns; the copy keeps
     * what, args, obj and the data bundle for the test thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Message copy = Message.obtain(msg);
            copy.setData(msg.peekData());
            replies.add(copy);
        }
    };
    /**
     * Set by loginAs after the login has completed.
     */
    private VodPlayManager vpm;

    @Before
    public void setUp() {
        AppHost.startServers();
        AppHost.startApp();
    }

    /** Logs in and waits until the login's observers (VodPlayManager clears its cache) have run. */
    public static void login(String name, String password) {
        boolean[] done = new boolean[1];
        // Added before userLogin so that a login that completes quickly is not missed.
        LoginHelper.getInstance().addLoginCompletedObserver((event, err, auto) -> done[0] = true);
        LoginHelper.getInstance().userLogin(name, password);
        // Both conditions are needed: the observer has run and the helper reports a logged-in
        // state.
        AppHost.waitUntil("logged in as " + name, () -> done[0] && LoginHelper.getInstance().isLogged());
    }

    private void loginAs(String name, String password) {
        login(name, password);
        vpm = VodPlayManager.getInstance();
    }

    private Message reply(int what) {
        // Takes the oldest reply; asserting its what catches a reply that arrives out of order.
        AppHost.waitUntil("reply " + what, () -> !replies.isEmpty());
        Message msg = replies.remove(0);
        assertEquals(what, msg.what);
        return msg;
    }

    private VodSpaceData list() {
        // Success is arg1 0 on a 1000 reply, with the space data as the Message's obj.
        vpm.reqPlayList(30, 0, "all", "create", 0, handler);
        Message msg = reply(1000);
        assertEquals(0, msg.arg1);
        return (VodSpaceData) msg.obj;
    }

    @Test
    public void searchFindsTheAccountsRecordsByName() {
        loginAs("tvuser", "tvpass123");
        vpm.reqSearchList("儿童动画", 0, 10, handler);
        Message msg = reply(1018);
        assertEquals(0, msg.arg1);
        VodSpaceData found = (VodSpaceData) msg.obj;
        assertEquals(3, found.record_num);
        for (VodInfo vod : found.list) {
            assertTrue(vod.file_name.startsWith("儿童动画"));
        }
        // The reply echoes the key in its data bundle under search_key.
        assertEquals("儿童动画", msg.getData().getString("search_key"));

        vpm.reqSearchList("没有这个", 0, 10, handler);
        assertEquals("no result is -10", -10, reply(1018).arg1);
    }

    @Test
    public void addRecordIsNewThenRepeatedAndShowsInTheList() {
        loginAs("bigcloud", "bigcloud789");
        // nanoTime gives a new URL on every run, so the first add cannot collide with a record
        // from an earlier add.
        String url = "http://cdn-src.example/media/added-" + System.nanoTime() + ".mp4";
        vpm.reqAddRecord(url, "新加的视频.mp4", ModuleId.Browser, handler);
        Message msg = reply(1015);
        assertEquals(0, msg.arg1);
        assertEquals(url, msg.getData().getString("url"));
        assertEquals(ModuleId.Browser.getModuleId(), msg.getData().getInt("frommodule"));
        StructBatchOperateRet ret = (StructBatchOperateRet) msg.obj;
        assertEquals(1, ret.real_num);
        // A single add is reported under key 1 of operate_res.
        assertEquals(VodConstant.OPERATE_NEW, ret.operate_res.get(1).add_result);
        assertEquals("新加的视频.mp4", list().list.get(0).file_name);
        assertTrue("CloudSpace must refresh after an add", checkRefresh(ModuleId.CloudSpace));

        vpm.reqAddRecord(url, "新加的视频.mp4", ModuleId.Browser, handler);
        ret = (StructBatchOperateRet) reply(1015).obj;
        // The same URL again adds nothing: real_num 0 and OPERATE_REPEAT.
        assertEquals(0, ret.real_num);
        assertEquals(VodConstant.OPERATE_REPEAT, ret.operate_res.get(1).add_result);

        VodInfo played = new VodInfo(url + "?played", "看过的.mp4");
        // Synchronous: the return value is the result code and there is no Handler reply.
        assertEquals(0, vpm.reqSynchroAddToYiBo(played, ModuleId.VOD_PLAYER.getModuleId()));
        // The yibo list replies with what 1017 and a plain List of VodInfo as obj rather than
        // VodSpaceData.
        vpm.reqPlayList(30, 0, "yibo", "commit", 0, handler);
        @SuppressWarnings("unchecked")
        List<VodInfo> yibo = (List<VodInfo>) reply(1017).obj;
        assertEquals("last played first", "看过的.mp4", yibo.get(0).file_name);

        Map<Integer, VodInfo> tooMany = new HashMap<Integer, VodInfo>();
        for (int i = 0; i < 101; i++) {
            tooMany.put(i, new VodInfo("http://cdn-src.example/" + i + ".mp4", i + ".mp4"));
        }
        // With 101 records in one add, the reply's code is ERR_CLIENT_ADD_TOO_MUCH.
        vpm.reqAddRecord(tooMany, ModuleId.Browser, handler);
        assertEquals(VodConstant.ERR_CLIENT_ADD_TOO_MUCH, reply(1015).arg1);
    }

    private boolean checkRefresh(ModuleId id) {
        AppHost.idle(); // the operate record is kept on the main thread
        return vpm.checkShouldModuleRefresh(id);
    }

    @Test
    public void isVideoUrlSingleAndBatch() {
        loginAs("tvuser", "tvpass123");
        // An upper-case extension with a query string still counts as a video URL; the name is
        // echoed under vedio_name.
        vpm.reqIsVedioUrlSingle("http://a.example/x/movie.MKV?k=1", "movie", handler);
        Message msg = reply(1012);
        assertEquals(0, msg.arg1);
        assertEquals("movie", msg.getData().getString("vedio_name"));
        vpm.reqIsVedioUrlSingle("http://a.example/readme.txt", "readme", handler);
        assertEquals(VodConstant.ERR_NOT_VEDIO_URL, reply(1012).arg1);

        Map<Integer, String> urls = new HashMap<Integer, String>();
        urls.put(7, "http://a.example/a.rmvb");
        urls.put(8, "http://a.example/b.zip");
        // The map keys 7 and 8 come back as the keys of operate_res: 0 for the rmvb and
        // ERR_NOT_VEDIO_URL for the zip, so success_num is 1.
        vpm.reqIsVedioUrlBatch(urls, handler);
        msg = reply(1013);
        assertEquals(0, msg.arg1);
        StructBatchOperateRet ret = (StructBatchOperateRet) msg.obj;
        assertEquals(1, ret.success_num);
        assertEquals(0, ret.operate_res.get(7).add_result);
        assertEquals(VodConstant.ERR_NOT_VEDIO_URL, ret.operate_res.get(8).add_result);
    }

    @Test
    public void playPositionsLastBatchAndReport() {
        loginAs("tvuser", "tvpass123");
        List<VodInfo> records = list().list;
        VodInfo watched = records.get(1);
        assertEquals("the list carries the last position", 1325, watched.last_play_time);
        // Hashing the record's src_url must give the same hash that the list carries.
        assertEquals("the player's hash of the link finds it", watched.url_hash, vpm.getUrlHashByUrl(watched.src_url));
        assertEquals(1325, vpm.reqLastPlayPos(watched.url_hash, -100));
        assertEquals("nothing played yet", 0, vpm.reqLastPlayPos(records.get(5).url_hash, -100));

        VodInfo bt = records.get(0);
        VodInfo btFile = new VodInfo();
        btFile.url_hash = bt.url_hash;
        btFile.sub_bt_index = 1;
        VodInfo fresh = new VodInfo();
        fresh.url_hash = records.get(6).url_hash;
        // Results are written into the VodInfo objects passed in, not into the reply: the BT file
        // at sub_bt_index 1 gets 300 and the unplayed record gets -1, whereas the single lookup
        // above gives 0 for an unplayed record.
        vpm.reqBatchLastPlayPos(Arrays.asList(btFile, fresh), handler);
        assertEquals(0, reply(1010).arg1);
        assertEquals(300, btFile.last_play_time);
        assertEquals(-1, fresh.last_play_time);

        String hash = records.get(7).url_hash;
        vpm.reqReportPlayPos(hash, 2, 640);
        // The report is sent asynchronously, so the test polls the lookup until it reads 640.
        AppHost.waitUntil("position reported", () -> vpm.reqLastPlayPos(hash, 2) == 640);
    }

    @Test
    public void spaceIsCachedOnDiskPerAccount() {
        loginAs("bigcloud", "bigcloud789");
        vpm.clearSavedVodSpaceObject();
        VodSpaceData loaded = list();
        // One file per account: the user id plus _vodcache under Constant.fileCachePath.
        File cache = new File(Constant.fileCachePath + LoginHelper.getInstance().getUserId() + "_vodcache");
        String first = loaded.list.get(0).file_name;
        int num = loaded.record_num;
        // what a login does once the writer is done: the memory copy is gone, the disk copy stays
        ThreadPoolExecutor writer = ReflectionHelpers.getField(vpm, "mExecutor");
        // Waits for a non-empty file and an idle writer so that clearCache below cannot race a
        // write still in progress.
        AppHost.waitUntil("cache written", () -> cache.length() > 0 && writer.getActiveCount() == 0);
        vpm.clearCache();
        // With the memory copy gone, this can only come from the disk file, matched by record
        // count and first name.
        VodSpaceData fromDisk = vpm.getVodSpaceData();
        assertEquals(num, fromDisk.record_num);
        assertEquals(first, fromDisk.list.get(0).file_name);

        vpm.clearSavedVodSpaceObject();
        vpm.clearCache();
        // Once the saved object is cleared as well, no copy is left and the getter returns null.
        assertNull(vpm.getVodSpaceData());
    }

    @Test
    public void errorsComeBackAsResultCodes() {
        // No login has happened yet in this test, so the play list reply carries ERR_NOT_LOGIN.
        vpm = VodPlayManager.getInstance();
        vpm.reqPlayList(30, 0, "all", "create", 0, handler);
        assertEquals("not logged in", VodConstant.ERR_NOT_LOGIN, reply(1000).arg1);

        loginAs("tvuser", "tvpass123");
        // A session id the server does not know, so both requests below fail with
        // ERR_SESSION_WRONG.
        ReflectionHelpers.setField(LoginHelper.getInstance(), "mSessionId", "expired-session");
        vpm.reqDeleteList(new ArrayList<VodInfo>(list0()), handler, ModuleId.CloudSpace);
        Message msg = reply(1007);
        assertEquals("the server does not know the session", VodConstant.ERR_SESSION_WRONG, msg.arg1);
        // arg2 echoes the module passed to reqDeleteList.
        assertEquals(ModuleId.CloudSpace.getModuleId(), msg.arg2);
        vpm.reqSubBt("00000000", handler);
        assertEquals(VodConstant.ERR_SESSION_WRONG, reply(1008).arg1);
    }

    @Test
    public void managerMadeBeforeTheDownloadServiceStillLists() {
        DownloadService service = DownloadService.getInstance();
        // Clearing both statics makes getInstance build a new manager while DownloadService has no
        // instance.
        ReflectionHelpers.setStaticField(DownloadService.class, "mStaticService", null);
        ReflectionHelpers.setStaticField(VodPlayManager.class, "instance", null);
        try {
            vpm = VodPlayManager.getInstance();
        } finally {
            // Restored in finally so that the login and later tests see the service again, even if
            // getInstance throws.
            ReflectionHelpers.setStaticField(DownloadService.class, "mStaticService", service);
        }
        login("tvuser", "tvpass123");
        assertTrue(list().record_num > 0);
    }

    private static List<VodInfo> list0() {
        // One arbitrary record for the delete, since only the session error is asserted.
        VodInfo vod = new VodInfo("http://cdn-src.example/x.mp4", "x.mp4");
        vod.url_hash = "0123";
        return Arrays.asList(vod);
    }
}
