/*
 * Stand-in (not part of the app): the native cloud (LiXian) library as a Robolectric shadow.
 * Contract: ../shared/gaps/download.md sections 3.2 and 3.3. Each app process (each LiXianManager)
 * holds the cloud tasks and space of every account as lixian.json beside this file gives them;
 * delay and delete change them. The session comes from LoginHelper through setUserInfo and is
 * checked with the sign-in stand-in (StubMember), so a logged-out or replaced session fails the
 * calls. Asynchronous results go through DownloadEngine's jniCall_* callbacks and
 * LiXianManager.jniCall_getVodUrlCallBack on the main thread. Play URLs are one per definition the
 * callback carries, http://vod.stub.local/media/<gcid>/<normal|high>.<suffix>; download URLs
 * http://lixian-dl.example/download/... (MemberRoutes serves the latter and the thumbnails).
 */
package com.cyvolio.stub;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cyvolio.downloadprovider.member.login.LoginHelper;
import com.cyvolio.downloadprovider.service.DownloadEngine;
import com.cyvolio.downloadprovider.service.DownloadService;
import com.cyvolio.downloadprovider.service.LiXianManager;
import com.cyvolio.downloadprovider.service.MemberInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(value = LiXianManager.class, isInAndroidSdk = false)
public class ShadowLiXianManager {
    static final int DELAY_DAYS = 7;
    static final int TYPE_BT = 5;

    @RealObject
    private LiXianManager mReal;
    private String mSession;
    /** user id to that account's cloud: {"maxSpace": n, "tasks": [...]}, read on first use */
    private final Map<Long, JSONObject> mClouds = new HashMap<Long, JSONObject>();

    @Implementation
    protected int init(Context context, LiXianManager m) {
        return 0;
    }

    /** Takes the session LoginHelper now holds; answers jniCall_lxLoginCallBack (0 = ok). */
    @Implementation
    protected void setUserInfo() {
        synchronized (this) {
            mSession = LoginHelper.getInstance().getSessionId();
        }
        final int result = StubMember.accountOfSession(mSession) == null ? 1 : 0;
        post(new Runnable() {
            @Override
            public void run() {
                engine().jniCall_lxLoginCallBack(result);
            }
        });
    }

    @Implementation
    protected synchronized int getMemberInfo() {
        JSONObject account = StubMember.accountOfSession(mSession);
        if (account == null) {
            return -1;
        }
        MemberInfo info = mReal.memberInfo;
        info.userid = account.optLong("userId");
        info._username = account.optString("name");
        info._nickname = account.optString("nickname");
        info.level = account.optInt("level");
        info.expire_date = account.optString("expiry");
        info.isVip = account.optInt("memberType") != 0;
        info.is_platinum = account.optInt("memberType") == 2;
        info.icon_url = account.optString("avatar");
        info.session_id = mSession;
        info.session_id_len = mSession.length();
        info._jumpkey = account.optString("jumpkey");
        info.jumpkey_len = info._jumpkey.length();
        info.isNickNameOk = true;
        return 0;
    }

    @Implementation
    protected synchronized int getMemberSpace() {
        JSONObject cloud = cloud();
        if (cloud == null) {
            return -1;
        }
        long used = 0;
        JSONArray tasks = cloud.optJSONArray("tasks");
        for (int i = 0; i < tasks.length(); i++) {
            used += tasks.optJSONObject(i).optLong("size");
        }
        mReal.memberInfo.max_space = cloud.optLong("maxSpace");
        mReal.memberInfo.available_space = Math.max(0, cloud.optLong("maxSpace") - used);
        mReal.memberInfo.isSpaceOk = true;
        return 0;
    }

    /** Page pageNo (from 0) of countPerPage tasks; current_num counts the tasks of this page. */
    @Implementation
    protected synchronized int getAllLixianTasks(int pageNo, int countPerPage) {
        JSONObject cloud = cloud();
        if (cloud == null || pageNo < 0 || countPerPage <= 0) {
            return -1;
        }
        JSONArray tasks = cloud.optJSONArray("tasks");
        final int total = tasks.length();
        final List<JSONObject> page = new ArrayList<JSONObject>();
        for (long i = (long) pageNo * countPerPage; i < total && page.size() < countPerPage; i++) {
            page.add(tasks.optJSONObject((int) i));
        }
        final boolean finished = (long) pageNo * countPerPage + page.size() >= total;
        post(new Runnable() {
            @Override
            public void run() {
                DownloadEngine engine = engine();
                for (JSONObject t : page) {
                    String url = t.optInt("type") == TYPE_BT ? null : downloadUrl(t, -1, t.optString("name"));
                    engine.jniCall_addLxTaskToList(t.optLong("id"), t.optInt("liveTime"), t.optInt("state"),
                            t.optString("name"), t.optLong("size"), t.optString("cid", null), t.optString("gcid"),
                            t.optInt("progress"), t.optInt("type"), t.has("subFiles") ? t.optJSONArray("subFiles").length() : 0,
                            url, suffix(t.optString("name")), null, url, t.optInt("type") == TYPE_BT ? 0 : 1);
                }
                engine.jniCall_getAllLxTaskCallBack(0, finished, total, page.size(), 0);
            }
        });
        return 0;
    }

    @Implementation
    protected synchronized int getAllLixianBTTasks(final long tcId) {
        final JSONObject task = task(tcId);
        if (task == null || task.optInt("type") != TYPE_BT) {
            return -1;
        }
        post(new Runnable() {
            @Override
            public void run() {
                DownloadEngine engine = engine();
                JSONArray subs = task.optJSONArray("subFiles");
                for (int i = 0; subs != null && i < subs.length(); i++) {
                    JSONObject f = subs.optJSONObject(i);
                    engine.jniCall_addBTTaskToList(tcId, i, f.optInt("state"), f.optString("name"), f.optLong("size"),
                            f.optString("cid", null), f.optString("gcid"), f.optInt("progress"), 1, 0,
                            downloadUrl(task, i, f.optString("name")), suffix(f.optString("name")), null);
                }
                engine.jniCall_getBTTaskListCallBack(true);
            }
        });
        return 0;
    }

    /** Keeps the task DELAY_DAYS days longer; the callback carries the days it now has left. */
    @Implementation
    protected synchronized int delayLxTask(final long id) {
        if (cloud() == null) {
            return -1;
        }
        JSONObject task = task(id);
        final int result = task == null ? 1 : 0;
        final int days = task == null ? 0 : task.optInt("liveTime") + DELAY_DAYS;
        if (task != null) {
            put(task, "liveTime", days);
        }
        post(new Runnable() {
            @Override
            public void run() {
                engine().jniCall_delayLxTaskCallBack(result, days, id);
            }
        });
        return 0;
    }

    @Implementation
    protected synchronized int deleteLxTask(final long id) {
        JSONObject cloud = cloud();
        if (cloud == null) {
            return -1;
        }
        JSONArray tasks = cloud.optJSONArray("tasks");
        int result = 1;
        for (int i = 0; i < tasks.length(); i++) {
            if (tasks.optJSONObject(i).optLong("id") == id) {
                tasks.remove(i);
                result = 0;
                break;
            }
        }
        final int r = result;
        post(new Runnable() {
            @Override
            public void run() {
                engine().jniCall_deleteLxTaskCallBack(r, id);
            }
        });
        return 0;
    }

    /**
     * Offline acceleration of a local task: granted only to a VIP account with a valid session.
     * getLiXianInfo is left to its default (no figures), as the cloud keeps no copy of local tasks.
     */
    @Implementation
    protected synchronized int liXianAccelerate(int taskId) {
        JSONObject account = StubMember.accountOfSession(mSession);
        return account != null && account.optInt("memberType") != 0 ? 0 : -1;
    }

    /** Parameters as VodPlayManager passes them. */
    @Implementation
    protected synchronized int getVodUrl(int width, int height, final String cid, final String gcid, final long fileSize,
            final int fileType, final int isDown, final String fileName, final String orinUrl) {
        if (cloud() == null) {
            return -1;
        }
        // The play URLs (normal, high) of a file of the offline list or of the cloud-play space, by gcid.
        JSONObject file = fileOfGcid(gcid);
        JSONObject record = file == null ? VodRoutes.fileOfGcid(StubMember.accountOfSession(mSession).optLong("userId"), gcid) : null;
        final int ret = file == null && record == null ? 404 : 0;
        final String dir = ret != 0 ? null : "http://" + PlayerRoutes.MEDIA_HOST + "/media/" + gcid + "/";
        final String ext = ret != 0 ? null : "." + suffix(file != null ? file.optString("name") : record.optString("file_name"));
        final long size = file != null ? file.optLong("size") : record != null ? record.optLong("file_size") : 0;
        post(new Runnable() {
            @Override
            public void run() {
                mReal.jniCall_getVodUrlCallBack(ret, dir == null ? null : dir + "normal" + ext, size,
                        dir == null ? null : dir + "high" + ext, size, isDown, size, cid, gcid, fileName, orinUrl, fileType);
            }
        });
        return 0;
    }

    /** The cloud of the account whose session this manager holds, or null without a valid one. */
    private JSONObject cloud() {
        JSONObject account = StubMember.accountOfSession(mSession);
        if (account == null) {
            return null;
        }
        long userId = account.optLong("userId");
        JSONObject cloud = mClouds.get(userId);
        if (cloud == null) {
            cloud = cloudData().optJSONObject(String.valueOf(userId));
            mClouds.put(userId, cloud);
        }
        return cloud;
    }

    private JSONObject task(long id) {
        JSONObject cloud = cloud();
        JSONArray tasks = cloud == null ? new JSONArray() : cloud.optJSONArray("tasks");
        for (int i = 0; i < tasks.length(); i++) {
            if (tasks.optJSONObject(i).optLong("id") == id) {
                return tasks.optJSONObject(i);
            }
        }
        return null;
    }

    /** The task or BT sub-file with this gcid in the account's cloud. */
    private JSONObject fileOfGcid(String gcid) {
        JSONArray tasks = cloud().optJSONArray("tasks");
        for (int i = 0; gcid != null && i < tasks.length(); i++) {
            JSONObject t = tasks.optJSONObject(i);
            if (gcid.equalsIgnoreCase(t.optString("gcid"))) {
                return t;
            }
            JSONArray subs = t.optJSONArray("subFiles");
            for (int j = 0; subs != null && j < subs.length(); j++) {
                if (gcid.equalsIgnoreCase(subs.optJSONObject(j).optString("gcid"))) {
                    return subs.optJSONObject(j);
                }
            }
        }
        return null;
    }

    /** The cloud data as the data file holds it (each call a fresh copy). */
    static JSONObject cloudData() {
        try {
            return new JSONObject(StubMember.resource("lixian.json"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** http://lixian-dl.example/download/<task id>[/<sub-file index>]/<name> */
    static String downloadUrl(JSONObject task, int subIndex, String name) {
        try {
            return "http://lixian-dl.example/download/" + task.optLong("id") + (subIndex < 0 ? "" : "/" + subIndex)
                    + "/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String suffix(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    private static void put(JSONObject o, String key, int value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private DownloadEngine engine() {
        DownloadService service = ReflectionHelpers.getField(mReal, "mContext");
        return service.getEngine();
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
