/*
 * Stand-in (not part of the app): the native download engine (DownloadEngine's natives) as a
 * Robolectric shadow. Contract: ../shared/gaps/download.md section 3.
 * Tasks live in memory and in a file under the app's files dir, so getAllTasks brings them back
 * after a restart. A task for an http URL (or a cid/gcid the local hub in DownloadRoutes knows)
 * downloads for real with java.net into its path on a thread of its own, resuming with a Range
 * request. A BT task fetches its selected files, each into dir + name + "/" + its path in the
 * torrent, from the swarm of DownloadRoutes by info hash and path; where no seed holds the torrent
 * it stays running at speed 0. ed2k and magnet tasks run but find no source. States reach the
 * engine through onTaskStateChangedNotify (and cid/gcid through onEventNotify) on the main thread;
 * the poll reads progress through gettaskinfo and getAllTaskDownloadingInfo. A .torrent is read
 * for real (bencode). thunder:// links are unwrapped ("AA" + URL + "ZZ" in base64). At most
 * setTaskNum tasks run at once (others wait, state 0); setDownSpeed limits the total speed.
 * Errors: 102409 the task exists (mTaskId = its id), 102439 invalid URL or torrent.
 */
package com.cyvolio.stub;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cyvolio.downloadprovider.service.DownloadEngine;
import com.cyvolio.downloadprovider.service.TaskDownloadingInfo;
import com.cyvolio.downloadprovider.service.TorrentSeedInfo;
import com.cyvolio.downloadprovider.task.bt.BtTaskItemFileInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(value = DownloadEngine.class, isInAndroidSdk = false)
public class ShadowDownloadEngine {
    static final int ERR_TASK_EXIST = 102409;
    static final int ERR_INVALID_URL = 102439;
    static final int ERR_NO_TASK = -1;
    static final int ERR_STATE = -2;
    static final int FAIL_NETWORK = 130;
    private static final java.time.Clock REAL_CLOCK = java.time.Clock.systemUTC();
    private static final String MAGNET_PREFIX = "http://www.etm.cyvolio.com/downloadmagnet.asp?";

    /** The one native engine of the process: a new init stops the former one's downloads. */
    private static ShadowDownloadEngine sCurrent;

    @RealObject
    private DownloadEngine mEngine;

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final List<Task> mTasks = new ArrayList<Task>();
    private File mStore;
    private int mNextId = 1;
    private int mTaskNum = 3;
    private int mSpeedLimitKB = -1;
    private int mNetType;

    /** A task as the engine keeps it; the file holds these. */
    static class Task implements Serializable {
        private static final long serialVersionUID = 1L;
        int id;
        int type; // 0 url, 1 bt, 4 ed2k
        int state;
        long failCode;
        String url;
        String cid;
        String gcid;
        String dir;
        String name;
        String cookie;
        String refUrl;
        String torrentPath;
        int[] selected;
        long size;
        long createdTime;
        transient volatile long downloaded;
        transient long runStart;
        transient volatile int speed;
        transient volatile Worker worker;
    }

    // ---- sign-in (StubMember) ----

    @Implementation
    protected int userLogin(String name, String pwdMd5) {
        return StubMember.userLogin(mEngine, name, pwdMd5);
    }

    @Implementation
    protected int unionLogin(String sessionId, long userId) {
        return StubMember.unionLogin(mEngine, sessionId, userId);
    }

    @Implementation
    protected int userCancelLogin() {
        return StubMember.userCancelLogin(mEngine);
    }

    @Implementation
    protected int userLogout() {
        return StubMember.userLogout(mEngine);
    }

    @Implementation
    protected int userPing() {
        return StubMember.userPing(mEngine);
    }

    @Implementation
    protected int userRefresh(String name, String pwdMd5) {
        return StubMember.userRefresh(mEngine, name, pwdMd5);
    }

    @Implementation
    protected int queryHighSpeedChannelFlux() {
        return StubMember.queryHighSpeedChannelFlux(mEngine);
    }

    // ---- start / stop ----

    @Implementation
    protected int init(Context context, DownloadEngine engine, String homeDir, String version, int channelId,
            int productId) {
        synchronized (ShadowDownloadEngine.class) {
            if (sCurrent != null && sCurrent != this) {
                sCurrent.stopAll();
            }
            sCurrent = this;
        }
        mStore = new File(context.getFilesDir(), "stub_engine_tasks.ser");
        load();
        // the engine is up: its first network notice is the ready signal
        engine.onNetworkChangedNotify(0, mNetType);
        return 0;
    }

    @Implementation
    protected int uninit() {
        stopAll();
        return 0;
    }

    @Implementation
    protected int setdownloadpath(String path) {
        new File(path).mkdirs();
        return 0;
    }

    @Implementation
    protected int etmSetNetType(int netType) {
        mNetType = netType;
        return 0;
    }

    @Implementation
    protected int setTaskNum(int taskNum) {
        mTaskNum = taskNum;
        schedule();
        return 0;
    }

    @Implementation
    protected int setDownSpeed(int speedKB) {
        mSpeedLimitKB = speedKB;
        return 0;
    }

    /** Hands every stored task to addTaskItem; tasks that were running start again. */
    @Implementation
    protected int getAllTasks() {
        List<Task> restart = new ArrayList<Task>();
        synchronized (this) {
            for (Task t : mTasks) {
                t.downloaded = t.state == 3 ? t.size : onDisk(t);
                try {
                    Method add = DownloadEngine.class.getDeclaredMethod("addTaskItem", int.class, int.class,
                            String.class, String.class, String.class, long.class, long.class, String.class,
                            String.class, boolean.class, boolean.class, int.class, long.class, long.class, long.class);
                    add.setAccessible(true);
                    add.invoke(mEngine, t.id, t.state, t.name, t.dir, t.url, t.downloaded, t.size, t.cid, t.cookie,
                            false, false, t.type, t.downloaded, t.failCode, t.createdTime);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                if (t.state == 0 || t.state == 1) {
                    restart.add(t);
                }
            }
        }
        for (Task t : restart) {
            t.state = 0;
            announceRestored(t, 100);
        }
        return 0;
    }

    /** Tells the engine, once the loaded list has reached it, that a restored task runs again. */
    private void announceRestored(final Task t, final int tries) {
        mMain.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!listed(t.id)) {
                    if (tries > 0) {
                        announceRestored(t, tries - 1);
                    }
                    return;
                }
                schedule();
            }
        }, 10);
    }

    private boolean listed(int id) {
        for (com.cyvolio.downloadprovider.service.TaskInfo ti : mEngine.getAllTaskList()) {
            if (ti.mTaskId == id) {
                return true;
            }
        }
        return false;
    }

    // ---- create ----

    @Implementation
    protected int createtaskbyurl(String url, String dir, String fileName, String refUrl, String cookie,
            boolean isFromLx, boolean isNameEmpty, int taskType, boolean manualStart) {
        String name = fileName;
        long size = 0;
        if (url != null && url.startsWith(MAGNET_PREFIX)) {
            url = url.substring(MAGNET_PREFIX.length());
        }
        String lower = url == null ? "" : url.toLowerCase();
        try {
            if (lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("ftp://")) {
                URI uri = new URI(url);
                if (uri.getHost() == null) {
                    return ERR_INVALID_URL;
                }
                String path = uri.getPath() == null ? "" : uri.getPath();
                if (isEmpty(name)) {
                    name = path.substring(path.lastIndexOf('/') + 1);
                    name = isEmpty(name) ? "index.html" : name;
                }
            } else if (lower.startsWith("ed2k://|file|")) {
                String[] parts = url.split("\\|");
                if (parts.length < 5) {
                    return ERR_INVALID_URL;
                }
                size = Long.parseLong(parts[3]);
                name = isEmpty(name) ? URLDecoder.decode(parts[2], "UTF-8") : name;
            } else if (lower.startsWith("magnet:?")) {
                Map<String, String> q = StubServer.params(url.substring(8));
                String xt = q.get("xt");
                if (xt == null || !xt.startsWith("urn:btih:")) {
                    return ERR_INVALID_URL;
                }
                name = isEmpty(name) ? (q.containsKey("dn") ? q.get("dn") : xt.substring(9)) : name;
                size = q.containsKey("xl") ? Long.parseLong(q.get("xl")) : 0;
            } else {
                return ERR_INVALID_URL;
            }
        } catch (Exception e) {
            return ERR_INVALID_URL;
        }
        Task t = newTask(taskType, dir, name, cookie);
        t.url = url;
        t.refUrl = refUrl;
        t.size = size;
        return add(t, manualStart);
    }

    @Implementation
    protected int createtaskbycid(String cid, String dir, String fileName, String cookie, String url,
            boolean isFromLx, boolean manualStart) {
        if (isEmpty(cid)) {
            return ERR_INVALID_URL;
        }
        Task t = newTask(0, dir, isEmpty(fileName) ? cid : fileName, cookie);
        t.cid = cid;
        return add(t, manualStart);
    }

    @Implementation
    protected int createtaskbygcid(String gcid, String dir, String fileName, String cookie, String url,
            boolean isFromLx, boolean manualStart) {
        if (isEmpty(gcid)) {
            return ERR_INVALID_URL;
        }
        Task t = newTask(0, dir, isEmpty(fileName) ? gcid : fileName, cookie);
        t.gcid = gcid;
        return add(t, manualStart);
    }

    @Implementation
    protected int createBtTask(String torrentPath, String dir, String fileName, String cookie, int[] fileIdx,
            boolean isFromLx, boolean manualStart) {
        Torrent tor = Torrent.read(torrentPath);
        if (tor == null) {
            return ERR_INVALID_URL;
        }
        Task t = newTask(1, dir, isEmpty(fileName) ? tor.name : fileName, cookie);
        t.torrentPath = torrentPath;
        t.cid = tor.infoHash;
        t.selected = fileIdx == null || fileIdx.length == 0 ? tor.allIndexes() : fileIdx.clone();
        t.size = tor.size(t.selected);
        return add(t, manualStart);
    }

    private Task newTask(int type, String dir, String name, String cookie) {
        Task t = new Task();
        t.type = type;
        t.dir = dir;
        t.name = name;
        t.cookie = cookie;
        t.createdTime = System.currentTimeMillis() / 1000;
        return t;
    }

    /** 102409 when a task for the same source exists; else the task is kept and waits or runs. */
    private int add(Task t, boolean manualStart) {
        synchronized (this) {
            for (Task o : mTasks) {
                if (same(o.url, t.url) || same(o.cid, t.cid) || same(o.gcid, t.gcid)) {
                    ReflectionHelpers.setField(mEngine, "mTaskId", o.id);
                    return ERR_TASK_EXIST;
                }
            }
            t.id = mNextId++;
            t.state = manualStart ? 2 : 0;
            mTasks.add(t);
            ReflectionHelpers.setField(mEngine, "mTaskId", t.id);
            ReflectionHelpers.setField(mEngine, "mFileName", t.name);
            save();
        }
        schedule();
        return 0;
    }

    // ---- task commands ----

    @Implementation
    protected int pausetask(int taskId) {
        Task t = task(taskId);
        if (t == null) {
            return ERR_NO_TASK;
        }
        if (t.state != 0 && t.state != 1) {
            return ERR_STATE;
        }
        stop(t);
        if (t.state == 3) {
            return ERR_STATE;
        }
        setState(t, 2, 0);
        schedule();
        return 0;
    }

    @Implementation
    protected int resumetask(int taskId) {
        Task t = task(taskId);
        if (t == null) {
            return ERR_NO_TASK;
        }
        if (t.state != 2 && t.state != 4) {
            return ERR_STATE;
        }
        t.failCode = 0;
        setState(t, 0, 0);
        schedule();
        return 0;
    }

    /** The engine removes the task itself and tells no state (the Java side reports 5). */
    @Implementation
    protected int destroytask(int taskId, boolean deleteFile) {
        Task t = task(taskId);
        if (t == null) {
            return ERR_NO_TASK;
        }
        stop(t);
        synchronized (this) {
            mTasks.remove(t);
            save();
        }
        if (deleteFile) {
            delete(file(t));
        }
        schedule();
        return 0;
    }

    @Implementation
    protected int gettaskstate(int taskId) {
        Task t = task(taskId);
        return t == null ? ERR_NO_TASK : t.state;
    }

    @Implementation
    protected int gettaskinfo(int taskId) {
        Task t = task(taskId);
        if (t == null) {
            return ERR_NO_TASK;
        }
        com.cyvolio.downloadprovider.service.TaskInfo info = mEngine.mTaskInfo;
        info.mTaskId = t.id;
        info.mTaskState = t.state;
        info.mUrl = t.url;
        info.mFileName = t.name;
        info.mFilePath = t.dir;
        info.mFileSize = t.size;
        info.mDownloadedSize = t.downloaded;
        info.mStartTime = t.createdTime;
        info.mTaskFailedCode = t.failCode;
        info.cid = t.cid;
        info.gcid = t.gcid;
        return 0;
    }

    @Implementation
    protected int gettaskrunningstatus(int taskId) {
        return task(taskId) == null ? ERR_NO_TASK : 0;
    }

    @Implementation
    protected TaskDownloadingInfo getAllTaskDownloadingInfo(int taskId) {
        Task t = task(taskId);
        if (t == null) {
            return null;
        }
        TaskDownloadingInfo info = new TaskDownloadingInfo();
        info.mDownloadedDlBytes = t.downloaded;
        info.mOriginResDlBytes = t.downloaded - t.runStart;
        info.mDownloadSpeed = t.speed;
        info.mOriginResSpeed = t.speed;
        info.mConnectedResourceCount = t.worker != null ? 1 : 0;
        info.mAllResourceCount = t.worker != null ? 1 : 0;
        return info;
    }

    @Implementation
    protected int istaskfilesexist(int taskId) {
        Task t = task(taskId);
        return t != null && file(t).exists() ? 0 : ERR_NO_TASK;
    }

    @Implementation
    protected String getdownloadurl(int taskId) {
        Task t = task(taskId);
        return t == null ? null : t.url;
    }

    @Implementation
    protected String getTaskTcid(int taskId) {
        Task t = task(taskId);
        return t == null ? null : t.cid;
    }

    @Implementation
    protected String gettaskgcid(int taskId) {
        Task t = task(taskId);
        return t == null ? null : t.gcid;
    }

    @Implementation
    protected String getfilecid(String filePath) {
        String[] ids = DownloadRoutes.fileIds(new File(filePath));
        return ids == null ? null : ids[0];
    }

    /** thunder://base64("AA" + url + "ZZ") → url; null when s is no such link. */
    @Implementation
    protected String decodeBase64(String s) {
        if (s == null || !s.toLowerCase().startsWith("thunder://")) {
            return null;
        }
        try {
            String text = new String(Base64.getDecoder().decode(s.substring(10).trim()), "UTF-8");
            return text.startsWith("AA") && text.endsWith("ZZ") ? text.substring(2, text.length() - 2) : null;
        } catch (Exception e) {
            return null;
        }
    }

    @Implementation
    protected int isHighSpeedChannelUsable(int taskId, int taskType) {
        return 0;
    }

    // ---- BT ----

    @Implementation
    protected String gettorrentpath(int taskId) {
        Task t = task(taskId);
        return t == null ? null : t.torrentPath;
    }

    @Implementation
    protected int getbttaskfilescount(int taskId) {
        Torrent tor = torrentOf(taskId);
        return tor == null ? ERR_NO_TASK : tor.lengths.size();
    }

    @Implementation
    protected int[] getbttaskfileindexes(int taskId, int fileCount) {
        Torrent tor = torrentOf(taskId);
        if (tor == null) {
            return null;
        }
        int[] all = tor.allIndexes();
        return fileCount >= 0 && fileCount < all.length ? java.util.Arrays.copyOf(all, fileCount) : all;
    }

    @Implementation
    protected int getbttaskfileinfo(int taskId, int fileIndex) {
        Task t = task(taskId);
        Torrent tor = torrentOf(taskId);
        if (tor == null || fileIndex < 0 || fileIndex >= tor.lengths.size()) {
            return ERR_NO_TASK;
        }
        boolean need = false;
        for (int i : t.selected) {
            need |= i == fileIndex;
        }
        BtTaskItemFileInfo info = mEngine.mBtTaskItemFileInfo;
        info.mTaskId = taskId;
        info.mFileIndex = fileIndex;
        info.mNeedDonwload = need;
        info.mState = need ? t.state : 0;
        info.mFileName = tor.fileName(fileIndex);
        info.mFilePath = t.dir + t.name + "/" + tor.paths.get(fileIndex);
        info.mFileSize = tor.lengths.get(fileIndex);
        info.mDonwloadedFileSize = need && t.state == 3 ? info.mFileSize : 0;
        info.mFailedCode = (int) t.failCode;
        return 0;
    }

    @Implementation
    protected int setBtDownLoadFile(int taskId, int[] fileIndexArray) {
        Task t = task(taskId);
        Torrent tor = torrentOf(taskId);
        if (tor == null) {
            return ERR_NO_TASK;
        }
        synchronized (this) {
            t.selected = fileIndexArray.clone();
            t.size = tor.size(t.selected);
            save();
        }
        return 0;
    }

    @Implementation
    protected TorrentSeedInfo[] getTorrentSeedInfos(String torrentPath, int encodeMode) {
        Torrent tor = Torrent.read(torrentPath);
        return tor == null ? null : tor.seedInfos(0, tor.lengths.size());
    }

    @Implementation
    protected TorrentSeedInfo[] getTorrentSeedInfosByTask(int taskId, int startIndex, int fileCount) {
        Torrent tor = torrentOf(taskId);
        return tor == null ? null : tor.seedInfos(startIndex, Math.min(tor.lengths.size(), startIndex + fileCount));
    }

    @Implementation
    protected String getTaskInfoId(String torrentPath, int encodeMode) {
        Torrent tor = Torrent.read(torrentPath);
        return tor == null ? null : tor.infoHash;
    }

    private Torrent torrentOf(int taskId) {
        Task t = task(taskId);
        return t == null || t.torrentPath == null ? null : Torrent.read(t.torrentPath);
    }

    // ---- running tasks ----

    /** Starts waiting tasks while fewer than setTaskNum run. */
    private void schedule() {
        List<Task> start = new ArrayList<Task>();
        synchronized (this) {
            int running = 0;
            for (Task t : mTasks) {
                running += t.state == 1 ? 1 : 0;
            }
            for (Task t : mTasks) {
                if (t.state == 0 && running < mTaskNum) {
                    running++;
                    start.add(t);
                }
            }
        }
        for (Task t : start) {
            setState(t, 1, 0);
            if (t.url != null && t.url.toLowerCase().startsWith("http") || t.type == 0 && t.url == null
                    || t.type == 1) {
                t.runStart = onDisk(t);
                t.downloaded = t.runStart;
                t.worker = new Worker(t);
                t.worker.start();
            }
        }
    }

    private void setState(final Task t, final int state, final long failCode) {
        synchronized (this) {
            t.state = state;
            t.failCode = failCode;
            save();
        }
        mMain.post(new Runnable() {
            @Override
            public void run() {
                mEngine.onTaskStateChangedNotify(t.id, state, failCode);
            }
        });
    }

    private void stop(Task t) {
        Worker w = t.worker;
        t.worker = null;
        t.speed = 0;
        if (w != null) {
            w.cancel();
        }
    }

    private void stopAll() {
        synchronized (this) {
            for (Task t : mTasks) {
                stop(t);
            }
        }
    }

    /** Downloads one task into dir + name, from where an earlier run stopped. */
    private class Worker extends Thread {
        private final Task mTask;
        private volatile HttpURLConnection mConn;
        private volatile boolean mCancelled;

        Worker(Task t) {
            super("stub-download-" + t.id);
            mTask = t;
        }

        void cancel() {
            mCancelled = true;
            HttpURLConnection c = mConn;
            if (c != null) {
                c.disconnect();
            }
            try {
                join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void run() {
            Task t = mTask;
            File file = file(t);
            try {
                if (t.type != 1) {
                    String src = t.url != null ? t.url
                            : "http://" + DownloadRoutes.HOST + (t.cid != null ? "/cid/" + t.cid : "/gcid/" + t.gcid);
                    if (fetch(t, src, file, 0)) {
                        finish(t, file);
                    }
                    return;
                }
                Torrent tor = Torrent.read(t.torrentPath);
                long done = 0;
                for (int i = 0; tor != null && i < t.selected.length; i++) {
                    if (t.selected[i] < 0 || t.selected[i] >= tor.paths.size()) {
                        continue;
                    }
                    String path = tor.paths.get(t.selected[i]);
                    File part = new File(file, path);
                    String src = new URI("http", DownloadRoutes.SWARM_HOST, "/seed/" + t.cid + "/" + path, null)
                            .toASCIIString();
                    if (!fetch(t, src, part, done)) {
                        return;
                    }
                    done += part.length();
                }
                if (tor == null) {
                    noSource(t);
                } else if (!mCancelled) {
                    finish(t, file);
                }
            } catch (IOException | java.net.URISyntaxException e) {
                if (!mCancelled) {
                    fail(t, FAIL_NETWORK);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        /**
         * Fetches src into file from where an earlier run stopped; done = bytes of the task's files
         * before this one. True when the file is complete.
         */
        private boolean fetch(Task t, String src, File file, long done) throws IOException, InterruptedException {
            long have = file.length();
            HttpURLConnection c = (HttpURLConnection) new URL(src).openConnection();
            mConn = c;
            if (have > 0) {
                c.setRequestProperty("Range", "bytes=" + have + "-");
            }
            if (t.cookie != null) {
                c.setRequestProperty("Cookie", t.cookie);
            }
            if (t.refUrl != null) {
                c.setRequestProperty("Referer", t.refUrl);
            }
            int code = c.getResponseCode();
            if (code == 200) {
                have = 0;
            } else if (code == 416) {
                c.disconnect();
                return true;
            } else if (code == 404 && t.type == 1) {
                c.disconnect();
                noSource(t);
                return false;
            } else if (code != 206) {
                fail(t, code);
                return false;
            }
            long len = c.getContentLengthLong();
            if (len >= 0 && t.type != 1) {
                t.size = have + len;
            }
            t.downloaded = done + have;
            file.getParentFile().mkdirs();
            RandomAccessFile out = new RandomAccessFile(file, "rw");
            out.setLength(have);
            out.seek(have);
            InputStream in = c.getInputStream();
            byte[] buf = new byte[16384];
            long windowStart = REAL_CLOCK.millis(); // the transfer's real time, not the host's simulated clock
            long windowBytes = 0;
            try {
                for (int n; !mCancelled && (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    t.downloaded += n;
                    windowBytes += n;
                    long elapsed = REAL_CLOCK.millis() - windowStart;
                    int limit = mSpeedLimitKB > 0 ? mSpeedLimitKB * 1024 / Math.max(1, running()) : 0;
                    if (limit > 0 && windowBytes * 1000 / limit > elapsed) {
                        Thread.sleep(windowBytes * 1000 / limit - elapsed);
                        elapsed = REAL_CLOCK.millis() - windowStart;
                    }
                    if (elapsed >= 500) {
                        t.speed = (int) (windowBytes * 1000 / elapsed);
                        windowStart = REAL_CLOCK.millis();
                        windowBytes = 0;
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            return !mCancelled;
        }

        /** No seed holds the torrent: the task stays running with no source (a resume asks again). */
        private void noSource(Task t) {
            synchronized (ShadowDownloadEngine.this) {
                if (t.worker == this) {
                    t.worker = null;
                    t.speed = 0;
                }
            }
        }

        private void finish(final Task t, File file) {
            final String[] ids = DownloadRoutes.fileIds(file);
            synchronized (ShadowDownloadEngine.this) {
                if (t.worker != this) {
                    return;
                }
                t.worker = null;
                t.speed = 0;
                t.size = t.type == 1 ? t.size : file.length();
                t.downloaded = t.size;
                if (ids != null) {
                    t.cid = ids[0];
                    t.gcid = ids[1];
                }
            }
            mMain.post(new Runnable() {
                @Override
                public void run() {
                    mEngine.onEventNotify(t.id, 1);
                }
            });
            setState(t, 3, 0);
            schedule();
        }

        private void fail(Task t, int code) {
            synchronized (ShadowDownloadEngine.this) {
                if (t.worker != this) {
                    return;
                }
                t.worker = null;
                t.speed = 0;
            }
            setState(t, 4, code);
            schedule();
        }
    }

    private synchronized int running() {
        int n = 0;
        for (Task t : mTasks) {
            n += t.worker != null ? 1 : 0;
        }
        return n;
    }

    /** The url hash the cloud-play records are keyed by (VodPlayEngine): lowercase hex MD5 of the URL. */
    @Implementation
    protected static String getUrlHashByUrl(String url, int type) {
        try {
            byte[] d = java.security.MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- store ----

    private synchronized Task task(int id) {
        for (Task t : mTasks) {
            if (t.id == id) {
                return t;
            }
        }
        return null;
    }

    private static File file(Task t) {
        return new File(t.dir, t.name);
    }

    /** Bytes of the task on disk: its file, or the files of a BT task's torrent in its folder. */
    private static long onDisk(Task t) {
        Torrent tor = t.type == 1 ? Torrent.read(t.torrentPath) : null;
        long n = tor == null ? file(t).length() : 0;
        for (int i = 0; tor != null && i < tor.paths.size(); i++) {
            n += new File(file(t), tor.paths.get(i)).length();
        }
        return n;
    }

    @SuppressWarnings("unchecked")
    private synchronized void load() {
        mTasks.clear();
        if (!mStore.exists()) {
            return;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(mStore))) {
            mNextId = in.readInt();
            mTasks.addAll((List<Task>) in.readObject());
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized void save() {
        if (mStore == null) {
            return;
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(mStore))) {
            out.writeInt(mNextId);
            out.writeObject(new ArrayList<Task>(mTasks));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static boolean same(String a, String b) {
        return a != null && a.equals(b);
    }

    /** The file list of a .torrent (bencode), and its info hash. */
    static class Torrent {
        String name;
        String infoHash;
        final List<String> paths = new ArrayList<String>();
        final List<Long> lengths = new ArrayList<Long>();

        static Torrent read(String path) {
            try {
                return parse(java.nio.file.Files.readAllBytes(new File(path).toPath()));
            } catch (IOException e) {
                return null;
            }
        }

        static Torrent parse(byte[] data) {
            try {
                int[] pos = {0};
                int[] info = new int[2];
                Map<?, ?> root = (Map<?, ?>) decode(data, pos, info);
                Map<?, ?> inf = (Map<?, ?>) root.get("info");
                Torrent t = new Torrent();
                t.name = text(inf.get("name"));
                List<?> files = (List<?>) inf.get("files");
                if (files == null) {
                    t.paths.add(t.name);
                    t.lengths.add((Long) inf.get("length"));
                } else {
                    for (Object o : files) {
                        Map<?, ?> f = (Map<?, ?>) o;
                        StringBuilder sb = new StringBuilder();
                        for (Object part : (List<?>) f.get("path")) {
                            sb.append(sb.length() > 0 ? "/" : "").append(text(part));
                        }
                        t.paths.add(sb.toString());
                        t.lengths.add((Long) f.get("length"));
                    }
                }
                t.infoHash = DownloadRoutes.hex(DownloadRoutes.sha1(data, info[0], info[1] - info[0]));
                return t;
            } catch (Exception e) {
                return null;
            }
        }

        /** One bencoded value at pos[0]; the span of the "info" value goes into info. */
        private static Object decode(byte[] d, int[] pos, int[] info) {
            byte c = d[pos[0]];
            if (c == 'i') {
                int end = indexOf(d, 'e', pos[0]);
                long v = Long.parseLong(new String(d, pos[0] + 1, end - pos[0] - 1));
                pos[0] = end + 1;
                return v;
            }
            if (c == 'l' || c == 'd') {
                pos[0]++;
                List<Object> list = new ArrayList<Object>();
                Map<String, Object> map = new LinkedHashMap<String, Object>();
                while (d[pos[0]] != 'e') {
                    if (c == 'l') {
                        list.add(decode(d, pos, info));
                    } else {
                        String key = text(decode(d, pos, info));
                        int start = pos[0];
                        map.put(key, decode(d, pos, info));
                        if (key.equals("info")) {
                            info[0] = start;
                            info[1] = pos[0];
                        }
                    }
                }
                pos[0]++;
                return c == 'l' ? list : map;
            }
            int colon = indexOf(d, ':', pos[0]);
            int len = Integer.parseInt(new String(d, pos[0], colon - pos[0]));
            byte[] s = java.util.Arrays.copyOfRange(d, colon + 1, colon + 1 + len);
            pos[0] = colon + 1 + len;
            return s;
        }

        private static int indexOf(byte[] d, char ch, int from) {
            for (int i = from; i < d.length; i++) {
                if (d[i] == ch) {
                    return i;
                }
            }
            throw new IllegalArgumentException("bad bencode");
        }

        private static String text(Object o) {
            return new String((byte[]) o, java.nio.charset.StandardCharsets.UTF_8);
        }

        int[] allIndexes() {
            int[] all = new int[lengths.size()];
            for (int i = 0; i < all.length; i++) {
                all[i] = i;
            }
            return all;
        }

        long size(int[] selected) {
            long sum = 0;
            for (int i : selected) {
                sum += i >= 0 && i < lengths.size() ? lengths.get(i) : 0;
            }
            return sum;
        }

        String fileName(int i) {
            String p = paths.get(i);
            return p.substring(p.lastIndexOf('/') + 1);
        }

        TorrentSeedInfo[] seedInfos(int from, int to) {
            List<TorrentSeedInfo> list = new ArrayList<TorrentSeedInfo>();
            for (int i = Math.max(0, from); i < to; i++) {
                String fileName = fileName(i);
                String dir = paths.get(i).substring(0, paths.get(i).length() - fileName.length());
                list.add(new TorrentSeedInfo(name, fileName, dir, lengths.get(i), i, fileName.length(), dir.length()));
            }
            return list.toArray(new TorrentSeedInfo[0]);
        }
    }
}
