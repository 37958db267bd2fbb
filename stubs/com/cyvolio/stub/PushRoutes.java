/*
 * Stand-in (not part of the app): routes of the local server for push bind and push server query,
 * classify, tasklistsync and the remote-download portal (issues: cloud push, protocol calls).
 * Every signed GET is checked with the app's signing rule (MD5 of the raw query plus the key).
 * Data: classify.json (category store), tasklist.json (tasks per device, keyed by peerId).
 */
package com.cyvolio.stub;

import android.util.Base64;

import com.cyvolio.xunleitv.util.Util;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class PushRoutes {
    static final String PUSH_BIND_HOST = "10.10.27.8";
    static final String PUSH_QUERY_HOST = "10.10.39.3";
    static final String MAIN_HOST = "main.example";
    static final String PORTAL_HOST = "portal.remote-download.example";
    /** The RAS host and port that the portal hands out. */
    static final String RAS_HOST = "ras.remote-download.example";
    static final short RAS_PORT = 8090;

    private static final int RTN_OK = 0;
    private static final int RTN_NOT_FOUND = 1;
    private static final int RTN_BAD_PARAM = 2;
    private static final int RTN_BAD_SIGN = 3;

    private static final String SIGN_KEY = md5Upper("YOUR_SIGN_KEY");

    /** peerId -> verify code, and back. */
    private static final Map<String, String> sVerifyCodes = new HashMap<String, String>();
    private static final Map<String, String> sPeerOfCode = new HashMap<String, String>();
    /** userId -> (peerId -> device). */
    private static final Map<Integer, Map<String, JSONObject>> sDevices = new HashMap<Integer, Map<String, JSONObject>>();
    /** peerId -> tasks. */
    private static Map<String, List<JSONObject>> sTasks;
    private static String sClassify;
    /** peerId -> remote-control session, made when the portal gives the peer its server. */
    private static final Map<String, String> sSessions = new HashMap<String, String>();
    private static int sMsgId;

    private PushRoutes() {
    }

    static void register() {
        StubServer.route(PUSH_BIND_HOST, "/bindDevice", ex -> pushBind(ex));
        StubServer.route(PUSH_BIND_HOST, "/pushUrl", ex -> pushUrl(ex));
        StubServer.route(PUSH_QUERY_HOST, "/queryPushServer", ex -> queryPushServer(ex));
        StubServer.route(MAIN_HOST, "/queryClassify", ex -> queryClassify(ex));
        StubServer.route(MAIN_HOST, "/bindDevice", ex -> bindDevice(ex));
        StubServer.route(MAIN_HOST, "/getDeviceList", ex -> getDeviceList(ex));
        StubServer.route(MAIN_HOST, "/getTaskList", ex -> getTaskList(ex, false));
        StubServer.route(MAIN_HOST, "/getBtSubTaskList", ex -> getTaskList(ex, true));
        StubServer.route(PORTAL_HOST, "/1/get_svr_addr", ex -> getServerAddr(ex));
        StubServer.route(PORTAL_HOST, "/1/remote_ctrl/long", ex -> remoteCtrl(ex));
    }

    // ---------------------------------------------------------------- push

    /** One stable verify code per peerId; the code is the device's MQTT topic. */
    static void pushBind(HttpExchange ex) throws IOException {
        JSONObject r = reply("verifyCode", "");
        Map<String, String> q = StubServer.query(ex);
        String peerId = q.get("peerId");
        if (!signOk(ex)) {
            fail(r, RTN_BAD_SIGN, "sign error");
        } else if (blank(peerId) || blank(q.get("productId"))) {
            fail(r, RTN_BAD_PARAM, "productId and peerId required");
        } else {
            synchronized (sVerifyCodes) {
                String code = sVerifyCodes.get(peerId);
                if (code == null) {
                    Random random = new Random();
                    do {
                        code = String.valueOf(100000 + random.nextInt(900000));
                    } while (sPeerOfCode.containsKey(code));
                    sVerifyCodes.put(peerId, code);
                    sPeerOfCode.put(code, peerId);
                }
                put(r, "verifyCode", code);
            }
        }
        send(ex, r);
    }

    /** What a phone calls to push a video URL to the TV that shows this verify code. */
    static void pushUrl(HttpExchange ex) throws IOException {
        JSONObject r = reply("msgId", "");
        Map<String, String> q = StubServer.query(ex);
        String code = q.get("verifyCode");
        String url = q.get("url");
        boolean known;
        synchronized (sVerifyCodes) {
            known = code != null && sPeerOfCode.containsKey(code);
        }
        if (blank(url)) {
            fail(r, RTN_BAD_PARAM, "url required");
        } else if (!known) {
            fail(r, RTN_NOT_FOUND, "no device with this verify code");
        } else {
            String msgId;
            synchronized (PushRoutes.class) {
                msgId = String.valueOf(++sMsgId);
            }
            JSONObject msg = new JSONObject();
            put(msg, "msgId", msgId);
            put(msg, "msgType", "url");
            put(msg, "content", url);
            try {
                StubBroker.publish(code, msg.toString());
                put(r, "msgId", msgId);
            } catch (Exception e) {
                fail(r, RTN_NOT_FOUND, "broker: " + e);
            }
        }
        send(ex, r);
    }

    static void queryPushServer(HttpExchange ex) throws IOException {
        JSONObject r = reply("serverAddr", "");
        Map<String, String> q = StubServer.query(ex);
        if (!signOk(ex)) {
            fail(r, RTN_BAD_SIGN, "sign error");
        } else if (blank(q.get("peerId")) || blank(q.get("productId"))) {
            fail(r, RTN_BAD_PARAM, "productId and peerId required");
        } else {
            put(r, "serverAddr", "tcp://127.0.0.1:" + StubBroker.start());
        }
        send(ex, r);
    }

    // ---------------------------------------------------------------- classify

    /** The category tree; replies carry Xl-Content-Hash and a matching request gets 304. */
    static void queryClassify(HttpExchange ex) throws IOException {
        Map<String, String> q = StubServer.query(ex);
        JSONObject r = reply(null, null);
        if (!signOk(ex)) {
            fail(r, RTN_BAD_SIGN, "sign error");
            send(ex, r);
            return;
        }
        if (blank(q.get("version")) || blank(q.get("peerid")) || blank(q.get("channelId"))) {
            fail(r, RTN_BAD_PARAM, "version, peerid and channelId required");
            send(ex, r);
            return;
        }
        try {
            put(r, "data", new JSONObject(classify()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        byte[] body = r.toString().getBytes(StandardCharsets.UTF_8);
        String hash = md5Upper(r.toString());
        if (hash.equals(ex.getRequestHeaders().getFirst("Xl-Content-Hash"))) {
            ex.getResponseHeaders().set("Xl-Content-Hash", hash);
            StubServer.reply(ex, 304, null, new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Xl-Content-Hash", hash);
        StubServer.reply(ex, 200, "application/json; charset=utf-8", body);
    }

    private static synchronized String classify() throws IOException {
        if (sClassify == null) {
            sClassify = new String(resource("classify.json"), StandardCharsets.UTF_8);
        }
        return sClassify;
    }

    // ---------------------------------------------------------------- tasklistsync

    /** Binds a device to a user; a device belongs to one user, so a rebind moves it. */
    static void bindDevice(HttpExchange ex) throws IOException {
        Map<String, String> q = StubServer.query(ex);
        JSONObject r = reply(null, null);
        int userId = toInt(q.get("userId"));
        String peerId = q.get("peerId");
        if (!signOk(ex)) {
            fail(r, RTN_BAD_SIGN, "sign error");
        } else if (userId <= 0 || blank(peerId)) {
            fail(r, RTN_BAD_PARAM, "userId and peerId required");
        } else {
            JSONObject dev = new JSONObject();
            put(dev, "userId", userId);
            for (String k : new String[] {"deviceType", "deviceName", "version", "peerId", "imei"}) {
                put(dev, k, q.containsKey(k) ? q.get(k) : "");
            }
            synchronized (sDevices) {
                for (Map<String, JSONObject> devices : sDevices.values()) {
                    devices.remove(peerId);
                }
                Map<String, JSONObject> devices = sDevices.get(userId);
                if (devices == null) {
                    devices = new LinkedHashMap<String, JSONObject>();
                    sDevices.put(userId, devices);
                }
                devices.put(peerId, dev);
            }
        }
        send(ex, r);
    }

    static void getDeviceList(HttpExchange ex) throws IOException {
        Map<String, String> q = StubServer.query(ex);
        JSONObject r = reply(null, null);
        int userId = toInt(q.get("userId"));
        if (!signOk(ex)) {
            fail(r, RTN_BAD_SIGN, "sign error");
        } else if (userId <= 0) {
            fail(r, RTN_BAD_PARAM, "userId required");
        } else {
            JSONArray list = new JSONArray();
            synchronized (sDevices) {
                Map<String, JSONObject> devices = sDevices.get(userId);
                if (devices != null) {
                    for (JSONObject d : devices.values()) {
                        JSONObject copy = copy(d);
                        put(copy, "taskCount", tasksOf(d.optString("peerId")).size());
                        list.put(copy);
                    }
                }
            }
            put(r, "deviceInfoList", list);
        }
        send(ex, r);
    }

    /** One page (listOffset, listCnt) of a device's tasks, or of one BT task's files. */
    static void getTaskList(HttpExchange ex, boolean btSub) throws IOException {
        Map<String, String> q = StubServer.query(ex);
        JSONObject r = reply(null, null);
        int userId = toInt(q.get("userId"));
        String peerId = q.get("peerId");
        int offset = toInt(q.get("listOffset"));
        int count = toInt(q.get("listCnt"));
        put(r, "userId", userId);
        put(r, "deviceType", nz(q.get("deviceType")));
        put(r, "peerId", nz(peerId));
        put(r, "imei", nz(q.get("imei")));
        put(r, "listOffset", offset);
        put(r, "listCnt", 0);
        if (btSub) {
            put(r, "taskId", toInt(q.get("taskId")));
        }
        if (!signOk(ex)) {
            fail(r, RTN_BAD_SIGN, "sign error");
            send(ex, r);
            return;
        }
        if (userId <= 0 || blank(peerId) || offset < 0 || count <= 0) {
            fail(r, RTN_BAD_PARAM, "userId, peerId, listOffset >= 0 and listCnt > 0 required");
            send(ex, r);
            return;
        }
        boolean bound;
        synchronized (sDevices) {
            bound = sDevices.containsKey(userId) && sDevices.get(userId).containsKey(peerId);
        }
        List<JSONObject> items = new ArrayList<JSONObject>();
        if (bound) {
            for (JSONObject t : tasksOf(peerId)) {
                if (!btSub) {
                    JSONObject copy = copy(t);
                    copy.remove("btSubTaskInfoList");
                    items.add(copy);
                } else if (t.optInt("taskId") == toInt(q.get("taskId")) && t.has("btSubTaskInfoList")) {
                    JSONArray subs = t.optJSONArray("btSubTaskInfoList");
                    for (int i = 0; i < subs.length(); i++) {
                        items.add(subs.optJSONObject(i));
                    }
                }
            }
        }
        if (!bound || (btSub && items.isEmpty())) {
            fail(r, RTN_NOT_FOUND, "no such task");
            send(ex, r);
            return;
        }
        JSONArray page = new JSONArray();
        for (int i = offset; i < items.size() && i < offset + count; i++) {
            page.put(items.get(i));
        }
        put(r, "listCnt", page.length());
        put(r, btSub ? "btSubTaskInfoList" : "taskInfoList", page);
        send(ex, r);
    }

    private static synchronized List<JSONObject> tasksOf(String peerId) throws IOException {
        if (sTasks == null) {
            sTasks = new HashMap<String, List<JSONObject>>();
            try {
                JSONObject all = new JSONObject(new String(resource("tasklist.json"), StandardCharsets.UTF_8));
                for (Iterator<String> it = all.keys(); it.hasNext(); ) {
                    String peer = it.next();
                    JSONArray arr = all.getJSONArray(peer);
                    List<JSONObject> list = new ArrayList<JSONObject>();
                    for (int i = 0; i < arr.length(); i++) {
                        list.add(arr.getJSONObject(i));
                    }
                    sTasks.put(peer, list);
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        List<JSONObject> list = sTasks.get(peerId);
        return list == null ? new ArrayList<JSONObject>() : list;
    }

    // ---------------------------------------------------------------- remote-download portal

    /**
     * Request: int version, int seq, int n, n bytes = Util.encrypt(plain) keyed by
     * Util.md5(first 8 bytes). Plain: int tvVersion, short compress, short cmd (0), int bodyLen,
     * int peeridLen, peerid. Reply: same framing; plain: int tvVersion, short 0, short 0x0080,
     * int bodyLen, int result, int hostLen, host, short port. A peer that gets the address gets
     * its remote-control session here.
     */
    static void getServerAddr(HttpExchange ex) throws IOException {
        byte[] head = new byte[8];
        byte[] plain = portalRequest(ex, head);
        if (plain == null) {
            return;
        }
        int result = 1;
        if (plain.length >= 16) {
            ByteBuffer p = ByteBuffer.wrap(plain);
            p.getInt();
            p.getShort();
            short cmd = p.getShort();
            p.getInt();
            int len = p.getInt();
            if (cmd == 0 && len > 0 && len <= p.remaining()) {
                byte[] b = new byte[len];
                p.get(b);
                String peerid = new String(b, StandardCharsets.UTF_8);
                result = 0;
                synchronized (sSessions) {
                    if (!sSessions.containsKey(peerid)) {
                        sSessions.put(peerid, Long.toHexString(new Random().nextLong()));
                    }
                }
            }
        }
        byte[] host = (result == 0 ? RAS_HOST : "").getBytes(StandardCharsets.UTF_8);
        ByteBuffer body = ByteBuffer.allocate(4 + 4 + host.length + 2);
        body.putInt(result).putInt(host.length).put(host).putShort(result == 0 ? RAS_PORT : 0);
        portalReply(ex, head, (short) 0x0080, body.array());
    }

    /**
     * Plain: int tvVersion, short compress, short cmd (1), int bodyLen (the bytes after the head),
     * short platform, str peerid, str machine_name, str dsessionid, int count, count str paths,
     * int local_ip, short vod_port, str firmware (str = int length, UTF-8 bytes). Reply cmd 0x0081:
     * int result, str msg, then on success long key, long userid, str username, int property,
     * str sessionid. A peer that never asked get_svr_addr has no session and is refused.
     */
    static void remoteCtrl(HttpExchange ex) throws IOException {
        byte[] head = new byte[8];
        byte[] plain = portalRequest(ex, head);
        if (plain == null) {
            return;
        }
        int result = RTN_BAD_PARAM;
        String msg = "bad remote_ctrl packet";
        String session = null;
        try {
            ByteBuffer p = ByteBuffer.wrap(plain);
            p.position(6);
            if (p.getShort() == 1 && p.getInt() == plain.length - 8) {
                p.getShort();
                String peerid = portalStr(p);
                portalStr(p);
                portalStr(p);
                for (int i = p.getInt(); i > 0; i--) {
                    portalStr(p);
                }
                p.getInt();
                p.getShort();
                portalStr(p);
                if (!p.hasRemaining()) {
                    synchronized (sSessions) {
                        session = sSessions.get(peerid);
                    }
                    result = session == null ? RTN_NOT_FOUND : RTN_OK;
                    msg = session == null ? "no server address given to this peer" : "ok";
                }
            }
        } catch (RuntimeException e) {
            // a malformed body: BAD_PARAM
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream body = new DataOutputStream(bytes);
        body.writeInt(result);
        writeStr(body, msg);
        if (session != null) {
            body.writeLong(0);
            body.writeLong(0);
            writeStr(body, "");
            body.writeInt(0);
            writeStr(body, session);
        }
        portalReply(ex, head, (short) 0x0081, bytes.toByteArray());
    }

    /** The plain of a portal request (its first 8 bytes into head), or null after a 400. */
    private static byte[] portalRequest(HttpExchange ex, byte[] head) throws IOException {
        byte[] req = StubServer.body(ex);
        try {
            ByteBuffer in = ByteBuffer.wrap(req);
            int n = in.getInt(8);
            if (n != req.length - 12) {
                throw new IllegalArgumentException("length " + n + " of " + req.length);
            }
            in.get(head);
            // The app hands Util.encrypt the packet as text, one char a byte (ISO-8859-1), and the
            // cipher encrypts that text's UTF-8 bytes.
            byte[] text = Util.decrypt(new String(req, 12, n), Util.md5(new String(head)));
            return new String(text, StandardCharsets.UTF_8).getBytes(StandardCharsets.ISO_8859_1);
        } catch (RuntimeException e) {
            StubServer.reply(ex, 400, "text/plain", ("bad packet: " + e).getBytes(StandardCharsets.UTF_8));
            return null;
        }
    }

    /** Sends plain = int tvVersion, short 0, short cmd, int bodyLen, body in the request's framing. */
    private static void portalReply(HttpExchange ex, byte[] head, short cmd, byte[] body) throws IOException {
        ByteBuffer out = ByteBuffer.allocate(12 + body.length);
        out.putInt(1011001).putShort((short) 0).putShort(cmd).putInt(4 + body.length).put(body);
        // Util.encrypt takes text, and this body is binary: its cipher is XOR then Base64, and XOR
        // undoes itself, so Util.decrypt of the Base64 plain gives the XORed bytes.
        byte[] xored = Util.decrypt(Base64.encodeToString(out.array(), Base64.NO_WRAP), Util.md5(new String(head)));
        byte[] cipher = Base64.encode(xored, Base64.NO_WRAP);
        ByteBuffer resp = ByteBuffer.allocate(12 + cipher.length);
        resp.put(head).putInt(cipher.length).put(cipher);
        StubServer.reply(ex, 200, "binary/octet-stream", resp.array());
    }

    private static String portalStr(ByteBuffer p) {
        byte[] b = new byte[p.getInt()];
        p.get(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    private static void writeStr(DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(b.length);
        out.write(b);
    }

    // ---------------------------------------------------------------- helpers

    /** The app's rule: sign = MD5(raw query before "&sign=" + key), upper-case hex. */
    static boolean signOk(HttpExchange ex) {
        String q = ex.getRequestURI().getRawQuery();
        int i = q == null ? -1 : q.lastIndexOf("&sign=");
        return i >= 0 && md5Upper(q.substring(0, i) + SIGN_KEY).equals(q.substring(i + 6));
    }

    static String md5Upper(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02X", b & 0xff));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** rtn 0 and msg "ok", plus the one field the client requires (when given). */
    private static JSONObject reply(String field, String value) {
        JSONObject r = new JSONObject();
        put(r, "rtn", RTN_OK);
        put(r, "msg", "ok");
        if (field != null) {
            put(r, field, value);
        }
        return r;
    }

    private static void fail(JSONObject r, int rtn, String msg) {
        put(r, "rtn", rtn);
        put(r, "msg", msg);
    }

    private static void send(HttpExchange ex, JSONObject r) throws IOException {
        StubServer.replyJson(ex, r.toString());
    }

    private static void put(JSONObject o, String k, Object v) {
        try {
            o.put(k, v);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean blank(String s) {
        return s == null || s.isEmpty() || "null".equals(s);
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static byte[] resource(String name) throws IOException {
        byte[] data = StubServer.resource(name);
        if (data == null) {
            throw new IOException("missing " + name);
        }
        return data;
    }
}
