/*
 * Stand-in (not part of the app): the one local HTTP server that every host the app names
 * reaches through the runs' proxy setting (http.proxyHost=127.0.0.1, http.proxyPort=its port).
 * Requests arrive in proxy form ("GET http://host/path"), so routes match on host and path.
 * Each part of the app registers its routes from its own *Routes class.
 */
package com.cyvolio.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class StubServer {
    private static final String SERVER_KEY = "stub.http.server";
    private static final String HANDLER_KEY = "stub.http.handler";
    private static final HttpHandler HANDLER = new HttpHandler() {
        @Override
        public void handle(HttpExchange ex) throws IOException {
            dispatch(ex);
        }
    };
    private static HttpServer sServer;
    private static final List<Object[]> sRoutes = new ArrayList<Object[]>();

    private StubServer() {
    }

    /**
     * Starts the server once per process on the port the runs give as stub.http.port. A test run
     * loads this class again in each Robolectric sandbox: the running server is kept in the
     * system properties, and each call points it at the calling sandbox's routes.
     */
    public static synchronized int start() throws IOException {
        HttpServer server = (HttpServer) System.getProperties().get(SERVER_KEY);
        if (server == null) {
            int port = Integer.getInteger("stub.http.port", Integer.getInteger("http.proxyPort", 18080));
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            System.getProperties().put(SERVER_KEY, server);
        }
        if (sServer == null) {
            sServer = server;
            DownloadRoutes.register();
            MemberRoutes.register();
            PushRoutes.register();
            VodRoutes.register();
            PlayerRoutes.register();
        }
        if (System.getProperties().get(HANDLER_KEY) != HANDLER) {
            if (System.getProperties().get(HANDLER_KEY) != null) {
                server.removeContext("/");
            }
            server.createContext("/", HANDLER);
            System.getProperties().put(HANDLER_KEY, HANDLER);
        }
        return port();
    }

    public static int port() {
        return sServer.getAddress().getPort();
    }

    /** A URL of this server that works with or without the proxy setting. */
    public static String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** host null matches any host; the longest matching path prefix wins. */
    public static synchronized void route(String host, String pathPrefix, HttpHandler handler) {
        sRoutes.add(new Object[] {host, pathPrefix, handler});
    }

    static void dispatch(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String host = uri.getHost();
        if (host == null) {
            String h = ex.getRequestHeaders().getFirst("Host");
            host = h == null ? "" : h.replaceAll(":\\d+$", "");
        }
        String path = uri.getRawPath() == null ? "/" : uri.getRawPath();
        HttpHandler best = null;
        int bestLen = -1;
        synchronized (StubServer.class) {
            for (Object[] r : sRoutes) {
                String rh = (String) r[0];
                String rp = (String) r[1];
                boolean hostOk = rh == null || rh.equalsIgnoreCase(host);
                int len = rp.length() + (rh == null ? 0 : 10000);
                if (hostOk && path.startsWith(rp) && len > bestLen) {
                    best = (HttpHandler) r[2];
                    bestLen = len;
                }
            }
        }
        try {
            if (best == null) {
                reply(ex, 404, "text/plain", ("no route for " + host + path).getBytes("UTF-8"));
            } else {
                best.handle(ex);
            }
        } catch (RuntimeException e) {
            reply(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        } finally {
            ex.close();
        }
    }

    public static void reply(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            ex.getResponseHeaders().set("Content-Type", contentType);
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    public static void replyJson(HttpExchange ex, String json) throws IOException {
        reply(ex, 200, "application/json; charset=utf-8", json.getBytes("UTF-8"));
    }

    public static byte[] body(HttpExchange ex) throws IOException {
        return readAll(ex.getRequestBody());
    }

    /** Reads the stream to its end and closes it. */
    public static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** A data file kept beside the stand-ins (stubs/com/cyvolio/stub/), or null when there is none. */
    public static byte[] resource(String name) throws IOException {
        InputStream in = StubServer.class.getResourceAsStream(name);
        return in == null ? null : readAll(in);
    }

    /** Query parameters (and form parameters when given) in order, URL-decoded. */
    public static Map<String, String> params(String query) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (query == null || query.isEmpty()) {
            return map;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            try {
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                map.put(k, v);
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return map;
    }

    public static Map<String, String> query(HttpExchange ex) {
        return params(ex.getRequestURI().getRawQuery());
    }
}
