/*
 * Tests of HttpProtocol's reply cache, run against local servers started by AppHost. Each request
 * goes through get, which resets a shared two-slot result array, executes an HttpProtocol and
 * polls until the listener has written both slots. The tests reach into HttpProtocolCache entries
 * directly: they change an entry's content, hash or age, and then check whether the next reply
 * came from the cache, from a 304 revalidation or from the network. They also cover error codes,
 * replies without a hash, and a gzip body cut off midway.
 */
package com.cyvolio.xunleitv.http.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyvolio.common.config.PathConfig;
import com.cyvolio.stub.StubServer;
import com.cyvolio.xunleitv.AppHost;
import com.cyvolio.xunleitv.http.util.SignUtil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;

/** A reply with Xl-Content-Hash is cached, served while fresh, and revalidated with a 304. */
@RunWith(RobolectricTestRunner.class)
public class HttpProtocolCacheTest {
    /**
     * Slot 0 holds the response code and slot 1 the body; slot 0 staying null means the listener
     * has not been called yet.
     */
    private final Object[] got = new Object[2];

    @Before
    public void setUp() {
        AppHost.startServers();
        AppHost.startApp();
    }

    @Test
    public void hashedReplyIsCachedServedAndRevalidated() {
        // Signed, the request is accepted by the server; the unsigned URL in the next test gets
        // 404.
        String url = SignUtil.signUrl("http://main.example/queryClassify?from=cachetest&version=1&peerid=P1&channelId=c1");
        get(url);
        assertEquals(200, got[0]);
        String body = (String) got[1];
        assertTrue(body.contains("categoryInfoList"));
        HttpProtocolCache.CacheInfo info = HttpProtocolCache.getCacheInfo(url);
        assertNotNull(info.contentHash);
        File dir = new File(PathConfig.getHttpCacheDir());
        // The entry is written to the HTTP cache directory as well as kept in memory.
        assertTrue(dir.list().length > 0);

        // fresh: answered from the cache without asking
        info.content = "{\"from\":\"cache\"}";
        get(url);
        assertEquals("{\"from\":\"cache\"}", got[1]);

        // stale: the request carries the hash, the server answers 304, the cached body comes back as 200
        info.generatedTime -= 2 * HttpProtocolCache.CACHE_LIFT_TIME_2G3G4G;
        get(url);
        assertEquals(200, got[0]);
        assertEquals("{\"from\":\"cache\"}", got[1]);
        // The 304 renews the entry, so its creation time is now within the last minute.
        assertTrue(System.currentTimeMillis() - HttpProtocolCache.getCacheInfo(url).generatedTime < 60000);

        // a hash the server no longer has: the full body again
        info.contentHash = "OLD";
        info.generatedTime -= 2 * HttpProtocolCache.CACHE_LIFT_TIME_2G3G4G;
        get(url);
        assertEquals(body, got[1]);
    }

    @Test
    public void httpErrorReachesListenerAndUnhashedReplyDropsEntry() {
        get("http://main.example/no/such/call?x=1");
        assertEquals(404, got[0]);
        // An HTTP error reaches the listener with its code and an empty body, not a null one.
        assertEquals("", got[1]);
        // a reply without a hash removes the entry
        String url = SignUtil.signUrl("http://main.example/getDeviceList?userId=1");
        HttpProtocolCache.CacheInfo info = new HttpProtocolCache.CacheInfo();
        info.url = url;
        info.content = "old";
        info.contentHash = "H";
        // Creation time 0 makes the saved entry stale at once, so the request goes to the server,
        // whose reply carries no hash.
        info.generatedTime = 0;
        HttpProtocolCache.saveCacheInfo(info);
        get(url);
        assertEquals(200, got[0]);
        assertTrue(((String) got[1]).contains("\"rtn\":0"));
        assertNull(HttpProtocolCache.getCacheInfo(url));
    }

    @Test
    public void replyThatBreaksOffMidwayIsAFailureAndNotCached() {
        StubServer.route("cut.example", "/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                GZIPOutputStream gz = new GZIPOutputStream(zipped);
                gz.write("{\"rtn\":0,\n\"msg\":\"a reply that the network cuts in two\"}".getBytes("UTF-8"));
                gz.close();
                ex.getResponseHeaders().set("Content-Encoding", "gzip");
                ex.getResponseHeaders().set("Xl-Content-Hash", "H1");
                // Only the first half of the gzip stream is sent, so decompression fails partway
                // through the body.
                StubServer.reply(ex, 200, "application/json", Arrays.copyOf(zipped.toByteArray(), zipped.size() / 2));
            }
        });
        get("http://cut.example/reply");
        // The cut reply reaches the listener as -1 instead of 200, and no entry is kept for its
        // URL.
        assertEquals(-1, got[0]);
        assertNull(HttpProtocolCache.getCacheInfo("http://cut.example/reply"));
    }

    private void get(String url) {
        got[0] = null;
        new HttpProtocol(url, new HttpProtocol.OnResponseListener() {
            @Override
            public void OnResponse(int reqId, int respCode, String respContent) {
                got[1] = respContent;
                // The code is written after the body, so once the wait sees slot 0 set, slot 1 is
                // already filled.
                got[0] = respCode;
            }
        }, true).execute();
        // The reply arrives off the test thread or through posted work, so the test polls until
        // the code is set.
        AppHost.waitUntil("reply", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return got[0] != null;
            }
        });
    }
}
