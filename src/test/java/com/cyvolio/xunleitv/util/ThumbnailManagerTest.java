/*
 * Fetches thumbnails through ThumbnailManager from the servers AppHost starts and records each
 * listener call as the ok flag plus the URL. Native graphics mode runs real bitmap decoding, which
 * lets a body that is no image fail. The first test checks trimming, the cache and that failure;
 * the second checks that a load still queued when its manager is released is started again by the
 * next request.
 */
package com.cyvolio.xunleitv.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.cyvolio.xunleitv.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Thumbnails fetched for a URL: waiters are told under the trimmed URL, a body that is no image fails. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThumbnailManagerTest {
    private static final String POSTER = "http://i1.thumbs.example/poster/65735EE81701FEDFE333D4AABC5635636A19A9B5_640X480.jpg";

    @Test
    public void urlWithSpacesIsAnsweredThenCachedAndNonImageFails() {
        AppHost.startServers();
        List<String> got = new ArrayList<String>();
        List<Bitmap> bitmaps = new ArrayList<Bitmap>();
        ThumbnailManager.OnGetThumbnailListener l = (id, ok, url, bmp) -> {
            got.add(ok + " " + url);
            bitmaps.add(bmp);
        };
        // Nothing is cached yet, so null comes back and the result arrives later through the
        // listener, under the URL without its spaces.
        assertNull(ThumbnailManager.getThumbnail(" " + POSTER + " ", l));
        AppHost.waitUntil("poster", () -> got.size() == 1);
        assertEquals("true " + POSTER, got.get(0));
        // assertSame: the cached Bitmap instance itself, returned synchronously.
        assertSame("then served from the cache", bitmaps.get(0), ThumbnailManager.getThumbnail(POSTER, l));

        assertNull("no user id, no avatar url", ThumbnailManager.getThumbnail(null, l));
        String text = "http://lixian-dl.example/download/7004/x.txt"; // 12 KB that are no image
        ThumbnailManager.getThumbnail(text, l);
        AppHost.waitUntil("text file", () -> got.size() == 2);
        assertEquals("false " + text, got.get(1));
    }

    @Test
    public void aLoadDroppedByReleaseStartsAgainOnTheNextRequest() {
        AppHost.startServers();
        List<String> got = new ArrayList<String>();
        ThumbnailManager.OnGetThumbnailListener l = (id, ok, url, bmp) -> got.add(ok + " " + url);
        ThumbnailManager.getInstance().release(); // a new manager with empty caches and its own worker
        ThumbnailManager manager = ThumbnailManager.getInstance();
        Looper worker = null;
        // Earlier managers can leave threads with the same name, so the highest thread id picks
        // the newest worker, the one serving this manager.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("ThumbnailManager-Thread")
                    && (worker == null || looper.getThread().getId() > worker.getThread().getId())) {
                worker = looper;
            }
        }
        shadowOf(worker).pause(); // the load is still waiting on the worker when the manager is released
        assertNull(ThumbnailManager.getThumbnail(POSTER, l));
        manager.release();
        // Still null: the dropped load put nothing in the cache, so this request has to start it
        // again.
        assertNull(ThumbnailManager.getThumbnail(POSTER, l));
        AppHost.waitUntil("poster after release", () -> got.size() == 1);
        assertEquals("true " + POSTER, got.get(0));
    }
}
