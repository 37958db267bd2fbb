/*
 * Stand-in (not part of the app): routes of the local server for the media files and captions the player fetches (issue: video player).
 * - caption server (host subtitle.example): /subtitle/list?gcid=&cid=&userid=&filename= answers the
 *   captions stored for the gcid in captions.json as {"ret":0,"list":[{"sname","surl"}]};
 *   /subtitle/file/<name> serves the caption file <name> kept beside this class.
 * - VOD media (host vod.stub.local, the play URLs of ShadowLiXianManager): /media/<name> serves the
 *   file media/<name> beside this class when there is one, else 404.
 */
package com.cyvolio.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

public final class PlayerRoutes {
    static final String CAPTION_HOST = "subtitle.example";
    static final String MEDIA_HOST = "vod.stub.local";

    private PlayerRoutes() {
    }

    static void register() {
        StubServer.route(CAPTION_HOST, "/subtitle/list", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                Map<String, String> q = StubServer.query(ex);
                String gcid = q.get("gcid") == null ? "" : q.get("gcid").toUpperCase();
                try {
                    JSONObject all = new JSONObject(new String(StubServer.resource("captions.json"), "UTF-8"));
                    JSONArray stored = all.optJSONArray(gcid);
                    JSONArray list = new JSONArray();
                    for (int i = 0; stored != null && i < stored.length(); i++) {
                        JSONObject c = stored.getJSONObject(i);
                        list.put(new JSONObject().put("sname", c.getString("sname"))
                                .put("surl", "http://" + CAPTION_HOST + "/subtitle/file/" + c.getString("file")));
                    }
                    StubServer.replyJson(ex, new JSONObject().put("ret", 0).put("list", list).toString());
                } catch (org.json.JSONException e) {
                    throw new IOException(e);
                }
            }
        });
        StubServer.route(CAPTION_HOST, "/subtitle/file/", ex -> serve(ex, ex.getRequestURI().getPath().substring("/subtitle/file/".length()), "text/plain"));
        StubServer.route(MEDIA_HOST, "/media/", ex -> serve(ex, "media/" + ex.getRequestURI().getPath().substring("/media/".length()), "video/octet-stream"));
    }

    private static void serve(HttpExchange ex, String name, String contentType) throws IOException {
        byte[] data = name.contains("..") ? null : StubServer.resource(name);
        if (data == null) {
            StubServer.reply(ex, 404, null, new byte[0]);
        } else {
            StubServer.reply(ex, 200, contentType, data);
        }
    }

}
