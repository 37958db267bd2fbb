/*
 * Stand-in (not part of the app): routes of the local server for the files that download tasks
 * fetch (issue: download tasks).
 * - http://dl.cyvolio.com/files/<name>?size=N&kbps=K and http://gdown.baidu.com/data/wisegame/...
 *   (the URL the app's create dialog and test driver use): N bytes (default 256 KB) made from the
 *   file's path, sent at K KB/s (default 256), with Range support so paused tasks resume.
 * - http://dl.cyvolio.com/cid/<CID> and /gcid/<GCID>: the resource hub the engine stand-in asks
 *   for a task created by cid or gcid; it answers with the bytes of a file served before whose
 *   hash matches, or of the cloud-play file of that gcid (VodRoutes), else 404.
 * - http://swarm.cyvolio.com/seed/<INFOHASH>/<path in the torrent>: the BT swarm. The server seeds
 *   the torrents it holds beside the stand-ins (seeds/<name>.torrent, files in seeds/<name>/); it
 *   answers with the bytes of that file of the torrent whose info hash matches, else 404.
 * cid = SHA-1 of the content; gcid = SHA-1 of the SHA-1s of its 256 KB blocks (upper-case hex).
 */
package com.cyvolio.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class DownloadRoutes {
    public static final String HOST = "dl.cyvolio.com";
    public static final String SWARM_HOST = "swarm.cyvolio.com";
    /** The torrents the server seeds. */
    private static final String[] SEEDS = {"seeds/sampler.torrent"};
    private static final int DEFAULT_SIZE = 256 * 1024;
    private static final int DEFAULT_KBPS = 256;
    private static final int BLOCK = 256 * 1024;
    /** host + path + "?size=N" of every file served so far. */
    private static final Set<String> sServed = new LinkedHashSet<String>();

    private DownloadRoutes() {
    }

    static void register() {
        HttpHandler files = new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                Map<String, String> q = StubServer.query(ex);
                String host = ex.getRequestURI().getHost() == null ? HOST : ex.getRequestURI().getHost();
                int size = q.containsKey("size") ? Integer.parseInt(q.get("size")) : DEFAULT_SIZE;
                int kbps = q.containsKey("kbps") ? Integer.parseInt(q.get("kbps")) : DEFAULT_KBPS;
                String key = host + ex.getRequestURI().getRawPath() + "?size=" + size;
                synchronized (sServed) {
                    sServed.add(key);
                }
                send(ex, content(key), kbps);
            }
        };
        StubServer.route(HOST, "/files/", files);
        StubServer.route("gdown.baidu.com", "/data/", files);
        StubServer.route(HOST, "/cid/", hub(false));
        StubServer.route(HOST, "/gcid/", hub(true));
        StubServer.route(SWARM_HOST, "/seed/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String[] parts = ex.getRequestURI().getPath().split("/", 4); // "", "seed", hash, path
                byte[] data = parts.length == 4 ? seeded(parts[2], parts[3]) : null;
                if (data == null) {
                    StubServer.reply(ex, 404, "text/plain", "no seed".getBytes("UTF-8"));
                    return;
                }
                send(ex, data, DEFAULT_KBPS);
            }
        });
    }

    /** The bytes of one file of a torrent the server seeds, or null when it holds none such. */
    private static byte[] seeded(String infoHash, String path) throws IOException {
        for (String seed : SEEDS) {
            ShadowDownloadEngine.Torrent t = ShadowDownloadEngine.Torrent.parse(StubServer.resource(seed));
            if (t != null && t.infoHash.equalsIgnoreCase(infoHash) && t.paths.contains(path)) {
                return StubServer.resource(seed.substring(0, seed.lastIndexOf('/') + 1) + t.name + "/" + path);
            }
        }
        return null;
    }

    private static HttpHandler hub(final boolean gcid) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String path = ex.getRequestURI().getRawPath();
                String id = path.substring(path.lastIndexOf('/') + 1);
                String[] keys;
                synchronized (sServed) {
                    keys = sServed.toArray(new String[0]);
                }
                for (String key : keys) {
                    byte[] data = content(key);
                    if (id.equalsIgnoreCase(gcid ? gcid(data) : cid(data))) {
                        send(ex, data, DEFAULT_KBPS);
                        return;
                    }
                }
                org.json.JSONObject cloud = gcid ? VodRoutes.cloudFile("gcid", id) : null;
                if (cloud != null) {
                    stream(ex, id.toUpperCase(), cloud.optLong("file_size"));
                    return;
                }
                StubServer.reply(ex, 404, "text/plain", ("no resource " + id).getBytes("UTF-8"));
            }
        };
    }

    /** The bytes of a served file: a repeatable pattern made from its key. */
    static byte[] content(String key) {
        int size = Integer.parseInt(key.substring(key.lastIndexOf("?size=") + 6));
        byte[] data = new byte[size];
        int seed = key.hashCode();
        for (int i = 0; i < size; i++) {
            seed = seed * 1103515245 + 12345;
            data[i] = (byte) (seed >>> 16);
        }
        return data;
    }

    /** Streams size bytes of a repeatable pattern made from key, from the Range start (if any), at full speed. */
    static void stream(HttpExchange ex, String key, long size) throws IOException {
        long from = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            from = Long.parseLong(range.substring(6, range.indexOf('-')));
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (size - 1) + "/" + size);
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(range != null ? 206 : 200, size - from);
        byte[] chunk = new byte[64 * 1024];
        int seed = key.hashCode();
        try (OutputStream out = ex.getResponseBody()) {
            for (long pos = 0; pos < size; ) {
                int n = 0;
                for (; n < chunk.length && pos < size; n++, pos++) {
                    seed = seed * 1103515245 + 12345;
                    chunk[n] = (byte) (seed >>> 16);
                }
                if (pos > from) {
                    int skip = (int) Math.max(0, n - (pos - from));
                    out.write(chunk, skip, n - skip);
                }
            }
        } catch (IOException e) {
            // the client went away (paused or deleted task)
        }
    }

    /** Sends data from the Range start (if any) at kbps KB/s. */
    private static void send(HttpExchange ex, byte[] data, int kbps) throws IOException {
        int from = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            from = Integer.parseInt(range.substring(6, range.indexOf('-')));
            if (from >= data.length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                StubServer.reply(ex, 416, null, new byte[0]);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(range != null ? 206 : 200, data.length - from);
        OutputStream out = ex.getResponseBody();
        int chunk = Math.max(1024, kbps * 1024 / 20);
        try {
            for (int pos = from; pos < data.length; pos += chunk) {
                out.write(data, pos, Math.min(chunk, data.length - pos));
                out.flush();
                Thread.sleep(50);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            return; // the client went away (paused or deleted task)
        }
        out.close();
    }

    public static String cid(byte[] data) {
        return hex(sha1(data, 0, data.length));
    }

    public static String gcid(byte[] data) {
        ByteArrayOutputStream blocks = new ByteArrayOutputStream();
        for (int pos = 0; pos < data.length || pos == 0; pos += BLOCK) {
            blocks.write(sha1(data, pos, Math.min(BLOCK, data.length - pos)), 0, 20);
        }
        byte[] all = blocks.toByteArray();
        return hex(sha1(all, 0, all.length));
    }

    /** cid and gcid of a file on disk, or null when it cannot be read. */
    public static String[] fileIds(File file) {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            byte[] data = out.toByteArray();
            return new String[] {cid(data), gcid(data)};
        } catch (IOException e) {
            return null;
        }
    }

    static byte[] sha1(byte[] data, int off, int len) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(data, off, Math.max(0, len));
            return md.digest();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x & 0xff));
        }
        return sb.toString();
    }
}
