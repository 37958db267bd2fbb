/*
 * Stand-in (not part of the app): routes of the local server for the VOD space API and its screenshots (issue: cloud play space).
 *
 * The VOD host (ServerHostManager's "vod.example") keeps each account's cloud-play space in
 * memory, seeded from vod_space.json beside this file and keyed by user id: records, BT file
 * lists and play positions. The cookie's userid must own the cookie's sid (a session StubMember
 * knows), else the reply is {"result":1} (session wrong). Every reply is JSON with "result"
 * (0 = success). The screenshot and poster hosts (i0..i4.xlpan.kanimg.com) answer a plain
 * one-colour JPEG of the asked size. The cloud's CDN (cdn-src.example/media/) serves each file of
 * the spaces by its record's url, and DownloadRoutes' gcid hub by its gcid: file_size bytes made from
 * the gcid.
 */
package com.cyvolio.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class VodRoutes {
    static final String VOD_HOST = "vod.example";
    private static final String CDN_HOST = "cdn-src.example";
    private static final List<String> VIDEO_SUFFIXES = Arrays.asList(
            "flv", "mp4", "3gp", "rmvb", "mkv", "avi", "mov", "wmv", "asf", "f4v", "m4v");
    private static final int OPERATE_REPEAT = 0;
    private static final int OPERATE_NEW = 1;
    private static final int ADD_OPT_YIBO = 2;
    private static final int ERR_SESSION_WRONG = 1;
    private static final int ERR_INVALID_URL = 6;
    private static final int ERR_NOT_VEDIO_URL = 8;
    private static final Pattern IMAGE = Pattern.compile("/(?:pic|poster)/([0-9A-Fa-f]+)_(\\d+)X(\\d+)(?:_3)?\\.jpg");

    /** user id to that account's space: {record_max, records[], bt{info_hash: files[]}, positions{}} */
    private static Map<Long, JSONObject> sSpaces;

    private VodRoutes() {
    }

    static void register() {
        StubServer.route(VOD_HOST, "/", ex -> handleVod(ex));
        // the cloud's CDN: the bytes of a cloud-play file, by the url its record holds
        StubServer.route(CDN_HOST, "/media/", ex -> {
            JSONObject file = cloudFile("url", "http://" + CDN_HOST + ex.getRequestURI().getRawPath());
            if (file == null) {
                StubServer.reply(ex, 404, null, new byte[0]);
            } else {
                DownloadRoutes.stream(ex, file.optString("gcid"), file.optLong("file_size"));
            }
        });
        HttpHandler images = new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                handleImage(ex);
            }
        };
        for (int i = 0; i < 5; i++) {
            StubServer.route("i" + i + ".xlpan.kanimg.com", "/pic/", images);
            StubServer.route("i" + i + ".xlpan.kanimg.com", "/poster/", images);
        }
    }

    private static synchronized Map<Long, JSONObject> spaces() {
        if (sSpaces == null) {
            sSpaces = new HashMap<Long, JSONObject>();
            try {
                JSONObject all = new JSONObject(new String(StubServer.resource("vod_space.json"), "UTF-8"));
                for (java.util.Iterator<String> it = all.keys(); it.hasNext(); ) {
                    String id = it.next();
                    sSpaces.put(Long.valueOf(id), all.getJSONObject(id));
                }
            } catch (Exception e) {
                throw new IllegalStateException("vod_space.json: " + e, e);
            }
        }
        return sSpaces;
    }

    private static synchronized JSONObject space(long userId) {
        JSONObject space = spaces().get(userId);
        if (space == null) {
            space = new JSONObject();
            try {
                space.put("record_max", 500).put("records", new JSONArray()).put("bt", new JSONObject())
                        .put("positions", new JSONObject());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            sSpaces.put(userId, space);
        }
        return space;
    }

    /** The record or BT folder file of the user's space with that gcid, or null. */
    static synchronized JSONObject fileOfGcid(long userId, String gcid) {
        return fileOf(space(userId), "gcid", gcid);
    }

    /** The file (not a BT folder) of any user's space whose field has that value, or null. */
    static synchronized JSONObject cloudFile(String field, String value) {
        for (JSONObject space : spaces().values()) {
            JSONObject file = fileOf(space, field, value);
            if (file != null && !file.optBoolean("is_bt")) {
                return file;
            }
        }
        return null;
    }

    private static JSONObject fileOf(JSONObject space, String field, String value) {
        List<JSONArray> lists = new ArrayList<JSONArray>();
        lists.add(space.optJSONArray("records"));
        JSONObject bt = space.optJSONObject("bt");
        for (java.util.Iterator<String> it = bt.keys(); it.hasNext(); ) {
            lists.add(bt.optJSONArray(it.next()));
        }
        for (JSONArray list : lists) {
            for (int i = 0; list != null && i < list.length(); i++) {
                if (list.optJSONObject(i).optString(field).equalsIgnoreCase(value)) {
                    return list.optJSONObject(i);
                }
            }
        }
        return null;
    }

    private static void handleVod(HttpExchange ex) throws IOException {
        Map<String, String> cookie = cookie(ex);
        JSONObject account = StubMember.accountOfSession(cookie.get("sid"));
        String userId = cookie.get("userid");
        try {
            if (account == null || userId == null || !userId.equals(String.valueOf(account.optLong("userId")))) {
                StubServer.replyJson(ex, new JSONObject().put("result", ERR_SESSION_WRONG).toString());
                return;
            }
            Map<String, String> q = StubServer.query(ex);
            JSONObject body = "POST".equals(ex.getRequestMethod())
                    ? new JSONObject(new String(StubServer.body(ex), "UTF-8")) : new JSONObject();
            String path = ex.getRequestURI().getPath();
            JSONObject reply;
            synchronized (VodRoutes.class) {
                JSONObject space = space(account.optLong("userId"));
                if (path.equals("/req_play_list")) {
                    reply = playList(space, q);
                } else if (path.equals("/req_search")) {
                    reply = search(space, q);
                } else if (path.equals("/req_del_list")) {
                    reply = delete(space, body);
                } else if (path.equals("/req_subbt")) {
                    reply = subBt(space, q.get("info_hash"));
                } else if (path.equals("/req_add_record")) {
                    reply = add(space, body);
                } else if (path.equals("/req_is_vod_url")) {
                    reply = ok().put("result", videoUrlResult(q.get("url")));
                } else if (path.equals("/req_is_vod_url_batch")) {
                    reply = isVideoBatch(body);
                } else if (path.equals("/report_play_pos")) {
                    reply = reportPos(space, q);
                } else if (path.equals("/req_last_play_pos")) {
                    JSONObject p = space.getJSONObject("positions").optJSONObject(q.get("url_hash") + ":" + q.get("bt_index"));
                    reply = ok().put("play_time", p == null ? 0 : p.optInt("play_time"));
                } else if (path.equals("/req_batch_play_pos")) {
                    reply = batchPos(space, q.get("list"));
                } else {
                    StubServer.reply(ex, 404, "text/plain", ("no VOD API " + path).getBytes("UTF-8"));
                    return;
                }
            }
            StubServer.replyJson(ex, reply.toString());
        } catch (JSONException e) {
            StubServer.reply(ex, 400, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        }
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("result", 0);
    }

    private static JSONObject playList(JSONObject space, Map<String, String> q) throws JSONException {
        String type = q.get("type");
        final String orderKey = "commit".equals(q.get("order")) ? "committime" : "createtime";
        List<JSONObject> list = new ArrayList<JSONObject>();
        JSONArray records = space.getJSONArray("records");
        for (int i = 0; i < records.length(); i++) {
            JSONObject r = records.getJSONObject(i);
            if (!"yibo".equals(type) || r.optBoolean("yibo")) {
                list.add(r);
            }
        }
        // newest first; a record without the time sorts last
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return b.optString(orderKey, "").compareTo(a.optString(orderKey, ""));
            }
        });
        return page(space, list, intOf(q.get("offset")), intOf(q.get("num")));
    }

    private static JSONObject search(JSONObject space, Map<String, String> q) throws JSONException {
        String key = q.get("key") == null ? "" : q.get("key").toLowerCase(Locale.ROOT);
        List<JSONObject> list = new ArrayList<JSONObject>();
        JSONArray records = space.getJSONArray("records");
        for (int i = 0; i < records.length(); i++) {
            JSONObject r = records.getJSONObject(i);
            if (r.optString("file_name").toLowerCase(Locale.ROOT).contains(key)) {
                list.add(r);
            }
        }
        return page(space, list, intOf(q.get("offset")), intOf(q.get("num")));
    }

    /** list[offset, offset+num) with each record's last play position; record_num is the total. */
    private static JSONObject page(JSONObject space, List<JSONObject> list, int offset, int num) throws JSONException {
        JSONArray out = new JSONArray();
        JSONObject positions = space.getJSONObject("positions");
        for (int i = Math.max(0, offset); i < list.size() && i < offset + num; i++) {
            JSONObject r = new JSONObject(list.get(i).toString());
            JSONObject p = positions.optJSONObject(r.optString("url_hash") + ":-100");
            if (p != null) {
                r.put("last_play_time", p.optInt("play_time")).put("duration", p.optLong("duration"));
            }
            out.put(r);
        }
        return ok().put("record_num", list.size()).put("max_num", space.optInt("record_max")).put("list", out);
    }

    private static JSONObject delete(JSONObject space, JSONObject body) throws JSONException {
        JSONArray del = body.getJSONArray("list");
        JSONArray records = space.getJSONArray("records");
        JSONArray kept = new JSONArray();
        for (int i = 0; i < records.length(); i++) {
            JSONObject r = records.getJSONObject(i);
            boolean gone = false;
            for (int j = 0; j < del.length(); j++) {
                JSONObject d = del.getJSONObject(j);
                gone |= d.optString("url_hash").equals(r.optString("url_hash"))
                        && d.optLong("folder_id") == r.optLong("folder_id");
            }
            if (!gone) {
                kept.put(r);
            }
        }
        space.put("records", kept);
        return ok().put("del_num", records.length() - kept.length());
    }

    private static JSONObject subBt(JSONObject space, String infoHash) throws JSONException {
        JSONArray files = infoHash == null ? null : space.getJSONObject("bt").optJSONArray(infoHash);
        if (files == null) {
            return new JSONObject().put("result", ERR_INVALID_URL);
        }
        return ok().put("list", files);
    }

    private static JSONObject add(JSONObject space, JSONObject body) throws JSONException {
        JSONArray list = body.getJSONArray("list");
        boolean yibo = body.optInt("option") == ADD_OPT_YIBO;
        JSONArray records = space.getJSONArray("records");
        JSONArray res = new JSONArray();
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
        for (int i = 0; i < list.length(); i++) {
            JSONObject a = list.getJSONObject(i);
            String url = a.isNull("url") ? null : a.optString("url");
            String name = a.isNull("name") ? null : a.optString("name");
            JSONObject item = new JSONObject().put("id", a.optInt("id")).put("url", url).put("name", name);
            if (url == null || url.length() == 0 || "null".equals(url)) {
                res.put(item.put("result", ERR_INVALID_URL));
                continue;
            }
            String hash = md5(url);
            JSONObject found = null;
            for (int j = 0; j < records.length() && found == null; j++) {
                if (hash.equals(records.getJSONObject(j).optString("url_hash"))) {
                    found = records.getJSONObject(j);
                }
            }
            if (found != null) {
                found.put("committime", now);
                if (yibo) {
                    found.put("yibo", true);
                }
                res.put(item.put("result", OPERATE_REPEAT).put("m_ret", 1));
            } else {
                records.put(new JSONObject().put("url_hash", hash).put("file_name", name == null ? url : name)
                        .put("src_url", url).put("url", url).put("cid", a.opt("cid")).put("gcid", a.opt("gcid"))
                        .put("file_size", a.optLong("file_size")).put("createtime", now).put("committime", now)
                        .put("is_bt", false).put("task_type", 1).put("folder_id", 0).put("yibo", yibo));
                res.put(item.put("result", OPERATE_NEW).put("m_ret", 1));
            }
        }
        return ok().put("res", res);
    }

    /** 0 for a link to a video file (by its suffix), ERR_NOT_VEDIO_URL otherwise. */
    private static int videoUrlResult(String url) {
        if (url == null || url.length() == 0 || "null".equals(url)) {
            return ERR_INVALID_URL;
        }
        String path = url.replaceAll("[?#].*$", "");
        int dot = path.lastIndexOf('.');
        String suffix = dot < 0 ? "" : path.substring(dot + 1).toLowerCase(Locale.ROOT);
        return VIDEO_SUFFIXES.contains(suffix) ? 0 : ERR_NOT_VEDIO_URL;
    }

    private static JSONObject isVideoBatch(JSONObject body) throws JSONException {
        JSONArray list = body.getJSONArray("list");
        JSONArray res = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject a = list.getJSONObject(i);
            String url = a.isNull("url") ? null : a.optString("url");
            res.put(new JSONObject().put("id", a.optInt("id")).put("url", url).put("result", videoUrlResult(url)));
        }
        return ok().put("res", res);
    }

    private static JSONObject reportPos(JSONObject space, Map<String, String> q) throws JSONException {
        String key = q.get("url_hash") + ":" + q.get("bt_index");
        JSONObject positions = space.getJSONObject("positions");
        JSONObject p = positions.optJSONObject(key);
        if (p == null) {
            p = new JSONObject();
            positions.put(key, p);
        }
        p.put("play_time", intOf(q.get("play_time")));
        return ok();
    }

    private static JSONObject batchPos(JSONObject space, String list) throws JSONException {
        JSONArray out = new JSONArray();
        JSONObject positions = space.getJSONObject("positions");
        for (String pair : list == null ? new String[0] : list.split(",")) {
            int colon = pair.lastIndexOf(':');
            if (colon < 0) {
                continue;
            }
            JSONObject p = positions.optJSONObject(pair);
            if (p != null) {
                out.put(new JSONObject().put("url_hash", pair.substring(0, colon))
                        .put("bt_index", intOf(pair.substring(colon + 1)))
                        .put("play_time", p.optInt("play_time")).put("duration", p.optLong("duration")));
            }
        }
        return ok().put("list", out);
    }

    private static void handleImage(HttpExchange ex) throws IOException {
        Matcher m = IMAGE.matcher(ex.getRequestURI().getPath());
        if (!m.matches()) {
            StubServer.reply(ex, 404, "text/plain", "no such image".getBytes("UTF-8"));
            return;
        }
        int w = Math.max(1, Math.min(1920, Integer.parseInt(m.group(2))));
        int h = Math.max(1, Math.min(1080, Integer.parseInt(m.group(3))));
        String gcid = m.group(1) + "000000";
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(Integer.parseInt(gcid.substring(0, 6), 16)));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        StubServer.reply(ex, 200, "image/jpeg", out.toByteArray());
    }

    private static Map<String, String> cookie(HttpExchange ex) {
        Map<String, String> map = new HashMap<String, String>();
        String header = ex.getRequestHeaders().getFirst("Cookie");
        for (String part : header == null ? new String[0] : header.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                map.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
            }
        }
        return map;
    }

    private static int intOf(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The url hash the app's engine gives (DownloadEngine.getUrlHashByUrl): lowercase hex MD5. */
    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

}
