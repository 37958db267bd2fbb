package com.cyvolio.xunleitv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The cover flow test screen: covers move with left/right, the channel list marks its row. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class CoverFlowActivityTest {

    @Test
    public void coversMoveWithLeftRightAndFirstChannelIsMarked() {
        CoverFlowActivity act = AppHost.start(CoverFlowActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CoverFlowActivity.class));
        AppHost.idleFor(1000); // the first row is selected and the grid focused after 1 s
        GridView grid = (GridView) act.findViewById(R.id.gridView);
        ListView list = (ListView) act.findViewById(R.id.left_list);
        assertTrue(grid.hasFocus());
        assertEquals(0xFF00FF00, rowColor(list, 0));
        assertEquals(0xFFF1F1F1, rowColor(list, 1));

        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        AppHost.idle();
        assertEquals(1, grid.getSelectedItemPosition());
        assertTrue(grid.getSelectedView().isSelected());
        assertFalse(grid.getChildAt(0).isSelected());
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        AppHost.idle();
        assertEquals(0, grid.getSelectedItemPosition());
    }

    private static int rowColor(ListView list, int row) {
        View text = list.getChildAt(row).findViewById(R.id.channel_item_text);
        return ((ColorDrawable) text.getBackground()).getColor();
    }
}
