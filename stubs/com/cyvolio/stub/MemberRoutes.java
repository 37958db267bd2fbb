/*
 * Stand-in (not part of the app): routes of the local server for the avatar and cloud-task thumbnail images (issues: login, cloud offline tasks).
 * avatar-host.example/usrimg/<user id>/<W>x<H>: a plain PNG in a colour of that user (404 for an unknown user).
 * i0..i4.thumbs.example/poster/<gcid>_640X480.jpg: a plain JPEG in a colour of that gcid (404 unless a cloud task or BT file has it).
 * lixian-dl.example/download/<task id>[/<index>]/<name>: the cloud file itself, as many bytes as lixian.json says it has.
 */
package com.cyvolio.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;

public final class MemberRoutes {
    private MemberRoutes() {
    }

    static void register() {
        StubServer.route("avatar-host.example", "/usrimg/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String[] p = ex.getRequestURI().getPath().split("/"); // "", usrimg, id, WxH
                long userId = p.length == 4 && p[2].matches("\\d+") ? Long.parseLong(p[2]) : -1;
                String[] wh = p.length == 4 ? p[3].toLowerCase().split("x") : new String[0];
                if (StubMember.accountById(userId) == null || wh.length != 2 || !(wh[0] + wh[1]).matches("\\d+")) {
                    StubServer.reply(ex, 404, "text/plain", "no such avatar".getBytes("UTF-8"));
                    return;
                }
                int rgb = 0x3366CC ^ (int) (userId * 0x9E3779B1L) & 0x7F7F7F;
                StubServer.reply(ex, 200, "image/png", image(Integer.parseInt(wh[0]), Integer.parseInt(wh[1]), rgb, "png"));
            }
        });
        HttpHandler poster = new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String name = ex.getRequestURI().getPath().substring("/poster/".length());
                String gcid = name.endsWith("_640X480.jpg") ? name.substring(0, name.length() - "_640X480.jpg".length()) : "";
                if (!knownGcid(gcid)) {
                    StubServer.reply(ex, 404, "text/plain", "no such poster".getBytes("UTF-8"));
                    return;
                }
                StubServer.reply(ex, 200, "image/jpeg", image(160, 120, Integer.parseInt(gcid.substring(0, 6), 16), "jpg"));
            }
        };
        for (int i = 0; i < 5; i++) {
            StubServer.route("i" + i + ".thumbs.example", "/poster/", poster);
        }
        StubServer.route("lixian-dl.example", "/download/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                long size = fileSize(ex.getRequestURI().getPath().split("/")); // "", download, id, [index,] name
                if (size < 0) {
                    StubServer.reply(ex, 404, "text/plain", "no such cloud file".getBytes("UTF-8"));
                    return;
                }
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                ex.sendResponseHeaders(200, size == 0 ? -1 : size);
                OutputStream out = ex.getResponseBody();
                byte[] buf = new byte[64 * 1024];
                for (int i = 0; i < buf.length; i++) {
                    buf[i] = (byte) i;
                }
                for (long left = size; left > 0; left -= buf.length) {
                    out.write(buf, 0, (int) Math.min(buf.length, left));
                }
                out.close();
            }
        });
    }

    private static boolean knownGcid(String gcid) {
        if (!gcid.matches("[0-9A-Fa-f]{6,}")) {
            return false;
        }
        for (JSONArray tasks : allTasks()) {
            for (int i = 0; i < tasks.length(); i++) {
                JSONObject t = tasks.optJSONObject(i);
                JSONArray subs = t.optJSONArray("subFiles");
                if (gcid.equalsIgnoreCase(t.optString("gcid"))) {
                    return true;
                }
                for (int j = 0; subs != null && j < subs.length(); j++) {
                    if (gcid.equalsIgnoreCase(subs.optJSONObject(j).optString("gcid"))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Size of the task (or of its BT file at index) the path names, -1 when there is none. */
    private static long fileSize(String[] p) {
        if ((p.length != 4 && p.length != 5) || !p[2].matches("\\d+") || (p.length == 5 && !p[3].matches("\\d+"))) {
            return -1;
        }
        for (JSONArray tasks : allTasks()) {
            for (int i = 0; i < tasks.length(); i++) {
                JSONObject t = tasks.optJSONObject(i);
                if (t.optLong("id") != Long.parseLong(p[2])) {
                    continue;
                }
                if (p.length == 4) {
                    return t.optInt("type") == ShadowLiXianManager.TYPE_BT ? -1 : t.optLong("size");
                }
                JSONArray subs = t.optJSONArray("subFiles");
                int index = Integer.parseInt(p[3]);
                return subs == null || index >= subs.length() ? -1 : subs.optJSONObject(index).optLong("size");
            }
        }
        return -1;
    }

    private static Iterable<JSONArray> allTasks() {
        JSONObject data = ShadowLiXianManager.cloudData();
        java.util.List<JSONArray> lists = new java.util.ArrayList<JSONArray>();
        for (Iterator<String> it = data.keys(); it.hasNext(); ) {
            lists.add(data.optJSONObject(it.next()).optJSONArray("tasks"));
        }
        return lists;
    }

    /** A w x h image of one colour. */
    static byte[] image(int w, int h, int rgb, String format) throws IOException {
        BufferedImage img = new BufferedImage(Math.max(1, Math.min(w, 640)), Math.max(1, Math.min(h, 480)), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }
}
