/*
 * Launches the app as the launcher would and checks two things: the download service singleton
 * exists with a task list, and the home screen shows six visible, labelled HomepageItem tiles. It
 * then asks AppHost.png for a render of the home screen and expects a non-empty result. Native
 * graphics mode is set so that the screen actually draws into that render.
 */
package com.cyvolio.xunleitv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.cyvolio.downloadprovider.service.DownloadService;
import com.cyvolio.xunleitv.ui.HomepageItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The app starts as the launcher starts it; the home screen shows its six tiles. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class StartAppTest {
    /**
     * The ids of the six tiles. Each must be a HomepageItem with non-empty text.
     */
    private static final int[] TILES = {R.id.view4, R.id.view5, R.id.view6, R.id.view7, R.id.view8, R.id.view9};

    @Test
    public void appStartsWithServicePreparedAndSixTiles() {
        MainActivity main = AppHost.launch();
        DownloadService service = DownloadService.getInstance();
        assertNotNull(service);
        assertNotNull("the engine reported ready", service.getTaskList());
        for (int id : TILES) {
            View tile = main.findViewById(id);
            assertTrue(tile instanceof HomepageItem);
            assertEquals(View.VISIBLE, tile.getVisibility());
            assertTrue(((HomepageItem) tile).getText().length() > 0);
        }
        AppHost.idleFor(300); // MainActivity focuses the home grid 300 ms after resume
        // Taken after the delayed grid focus, so the render includes the focused state.
        assertTrue(AppHost.png(main, "home").length() > 0);
    }
}
