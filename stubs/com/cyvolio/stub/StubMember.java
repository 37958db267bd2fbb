/*
 * Stand-in (not part of the app): the sign-in side of the native engine. The engine's login
 * natives (ShadowDownloadEngine) hand over to these methods, which answer through the engine's
 * own callbacks (loginCallBackNotify, logoutCallBackNotify, pingCallBackNotify,
 * refreshCallBackNotify, queryHighSpeedChannelFluxCallBack) on the main thread, as the contract
 * in ../shared/gaps/download.md section 3.3 names. Accounts come from accounts.json beside this
 * file; the password the engine receives is the MD5 LoginHelper stores. Answer codes: 0 ok,
 * 2 no such account, 3 wrong password; ping -107 when a newer login of the account ended this
 * session, -108 when this engine holds no session.
 */
package com.cyvolio.stub;

import android.os.Handler;
import android.os.Looper;

import com.cyvolio.downloadprovider.service.DownloadEngine;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public final class StubMember {
    /** Session id to account: the sessions the sign-in side knows. */
    private static final Map<String, JSONObject> sSessions = new HashMap<String, JSONObject>();
    /** Account name to its one session; a new login of the account ends the older one. */
    private static final Map<String, String> sAccountSession = new HashMap<String, String>();
    /** The session each engine (each app process) holds. */
    private static final Map<DownloadEngine, String> sEngineSession = new WeakHashMap<DownloadEngine, String>();

    private StubMember() {
    }

    public static int userLogin(DownloadEngine engine, String name, String pwdMd5) {
        JSONObject account = account(name);
        int err = account == null ? 2 : md5(account.optString("password")).equalsIgnoreCase(String.valueOf(pwdMd5)) ? 0 : 3;
        if (err != 0) {
            answerLoginFailed(engine, err);
        } else {
            answerLoginOk(engine, account, openSession(engine, account));
        }
        return 0;
    }

    public static int unionLogin(DownloadEngine engine, String sessionId, long userId) {
        JSONObject account;
        synchronized (StubMember.class) {
            account = sSessions.get(sessionId);
            if (account != null && account.optLong("userId") == userId) {
                sEngineSession.put(engine, sessionId);
            }
        }
        if (account == null || account.optLong("userId") != userId) {
            answerLoginFailed(engine, 6); // session unknown or of another user
        } else {
            answerLoginOk(engine, account, sessionId);
        }
        return 0;
    }

    public static int userCancelLogin(final DownloadEngine engine) {
        post(new Runnable() {
            @Override
            public void run() {
                engine.loginCallBackNotify(DownloadEngine.LOGIN_CANCEL_EVENT, 0, 0, 0, 0, 0, null, null, null, null, null, null);
            }
        });
        return 0;
    }

    public static int userLogout(final DownloadEngine engine) {
        final int err;
        synchronized (StubMember.class) {
            String session = sEngineSession.remove(engine);
            JSONObject account = session == null ? null : sSessions.remove(session);
            if (account != null) {
                sAccountSession.remove(account.optString("name"));
            }
            err = account == null ? 1 : 0;
        }
        post(new Runnable() {
            @Override
            public void run() {
                engine.logoutCallBackNotify(DownloadEngine.MEMBER_LOGOUT_EVENT, err);
            }
        });
        return 0;
    }

    public static int userPing(final DownloadEngine engine) {
        final int err;
        synchronized (StubMember.class) {
            String session = sEngineSession.get(engine);
            err = session == null ? -108 : sSessions.containsKey(session) ? 0 : -107;
        }
        post(new Runnable() {
            @Override
            public void run() {
                engine.pingCallBackNotify(DownloadEngine.MEMBER_PING_EVENT, err);
            }
        });
        return 0;
    }

    public static int userRefresh(final DownloadEngine engine, String name, String pwdMd5) {
        final JSONObject account = account(name);
        final int err = account == null ? 2 : md5(account.optString("password")).equalsIgnoreCase(String.valueOf(pwdMd5)) ? 0 : 3;
        post(new Runnable() {
            @Override
            public void run() {
                if (err == 0) {
                    engine.refreshCallBackNotify(DownloadEngine.MEMBER_REFRESH_EVENT, 0, account.optInt("memberType"),
                            account.optInt("level"), account.optInt("paidId"), 0, account.optString("expiry"));
                } else {
                    engine.refreshCallBackNotify(DownloadEngine.MEMBER_REFRESH_EVENT, err, 0, 0, 0, 0, null);
                }
            }
        });
        return 0;
    }

    public static int queryHighSpeedChannelFlux(final DownloadEngine engine) {
        final JSONObject account = accountOf(engine);
        post(new Runnable() {
            @Override
            public void run() {
                if (account == null) {
                    engine.queryHighSpeedChannelFluxCallBack(4, 0, 0, 0); // failed: not logged in
                } else {
                    engine.queryHighSpeedChannelFluxCallBack(2, account.optLong("userId"),
                            account.optLong("fluxTotal"), account.optLong("fluxRemain"));
                }
            }
        });
        return 0;
    }

    /** The account whose valid session the given session id is, or null. */
    static synchronized JSONObject accountOfSession(String sessionId) {
        return sessionId == null ? null : sSessions.get(sessionId);
    }

    /** The account logged in on this engine, or null. */
    static synchronized JSONObject accountOf(DownloadEngine engine) {
        return accountOfSession(sEngineSession.get(engine));
    }

    /** The account with this user id in accounts.json, or null. */
    static JSONObject accountById(long userId) {
        JSONArray all = accounts();
        for (int i = 0; i < all.length(); i++) {
            if (all.optJSONObject(i).optLong("userId") == userId) {
                return all.optJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject account(String name) {
        JSONArray all = accounts();
        for (int i = 0; name != null && i < all.length(); i++) {
            if (all.optJSONObject(i).optString("name").equalsIgnoreCase(name.trim())) {
                return all.optJSONObject(i);
            }
        }
        return null;
    }

    private static JSONArray accounts() {
        try {
            return new JSONArray(resource("accounts.json"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized String openSession(DownloadEngine engine, JSONObject account) {
        String session = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        String older = sAccountSession.put(account.optString("name"), session);
        if (older != null) {
            sSessions.remove(older);
        }
        sSessions.put(session, account);
        sEngineSession.put(engine, session);
        return session;
    }

    private static void answerLoginFailed(final DownloadEngine engine, final int err) {
        post(new Runnable() {
            @Override
            public void run() {
                engine.loginCallBackNotify(DownloadEngine.LOGIN_FAILED_EVENT, err, 0, 0, 0, 0, null, null, null, null, null, null);
            }
        });
    }

    private static void answerLoginOk(final DownloadEngine engine, final JSONObject a, final String session) {
        final String portrait = fetchPortrait(a);
        post(new Runnable() {
            @Override
            public void run() {
                engine.loginCallBackNotify(DownloadEngine.LOGIN_LOGINED_EVENT, 0, a.optInt("level"), a.optInt("paidId"),
                        a.optInt("memberType"), 0, String.valueOf(a.optLong("userId")), session, portrait,
                        a.optString("nickname"), a.optString("expiry"), a.optString("jumpkey"));
            }
        });
    }

    /** The small portrait, fetched from the avatar host into a local file as the engine does; null when it fails. */
    private static String fetchPortrait(JSONObject account) {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "portrait/" + account.optLong("userId") + ".png");
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(account.optString("avatar")).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            byte[] body = StubServer.readAll(conn.getInputStream());
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            out.write(body);
            out.close();
            return file.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static String resource(String name) {
        try {
            return new String(StubServer.resource(name), "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }


    private static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
