/*
 * Drives the scroll layout screen under Robolectric at a 960 by 540 landscape mdpi size, checking
 * focus movement, page scrolling and the focus frame's animation. Each test starts the activity
 * fresh through AppHost.start. The first test sends D-pad keys through press, which delivers a
 * down and up pair, idles past the animations and draws one frame before it reads the window's
 * focused view. The other two read layout positions directly: one checks a margin rule, and one
 * builds its own TVRelativeLayout with two items to send a key before that layout's set-up has
 * run.
 */
package com.cyvolio.xunleitv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Matrix;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cyvolio.xunleitv.ui.FrameScrollLayout;
import com.cyvolio.xunleitv.ui.HomepageItem;
import com.cyvolio.xunleitv.ui.TVRelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The scroll layout test screen: keys page through its items, the focus frame follows them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class ScrollLayoutActivityTest {
    /**
     * Set by each test before press is used, because press reads this activity's window and focus.
     */
    private ScrollLayoutActivity act;

    /**
     * Returns the view that holds focus after the key, which is how each step learns where focus
     * moved.
     */
    private View press(int keyCode) {
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        AppHost.idleFor(400); // scroll and highlight animations take 300 ms
        act.getWindow().getDecorView().draw(new android.graphics.Canvas()); // a frame: scrollers run in draw
        return act.getWindow().getCurrentFocus();
    }

    @Test
    public void keysPageThroughItemsAndFocusFrameFollows() {
        act = AppHost.start(ScrollLayoutActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ScrollLayoutActivity.class));
        // Idles 600 ms before the first check so that view14 already holds the initial focus.
        AppHost.idleFor(600);
        ViewGroup page1 = (ViewGroup) act.findViewById(R.id.frame_scroll_layout1);
        assertEquals(R.id.view14, act.getWindow().getCurrentFocus().getId());
        assertEquals(R.id.view15, press(KeyEvent.KEYCODE_DPAD_RIGHT).getId());
        assertEquals(R.id.view16, press(KeyEvent.KEYCODE_DPAD_RIGHT).getId());
        View item = press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(R.id.view17, item.getId());
        // Worked example: if view17's right edge is at 1010 and the page is 960 wide, the expected
        // scrollX is 1010 - 960 + 50 = 100.
        assertEquals("scrolled until the item's right edge is 50 px inside",
                item.getRight() - page1.getWidth() + 50, page1.getScrollX());
        // Down from view17 lands on view19, which is still inside the first page.
        assertEquals(R.id.view19, press(KeyEvent.KEYCODE_DPAD_DOWN).getId());

        // down leaves the first page into the FrameScrollLayout below
        assertEquals(R.id.view41, press(KeyEvent.KEYCODE_DPAD_DOWN).getId());
        FrameScrollLayout page2 = (FrameScrollLayout) act.findViewById(R.id.frame_scroll_layout2);
        assertEquals(R.id.view51, press(KeyEvent.KEYCODE_DPAD_RIGHT).getId());
        assertEquals(R.id.view61, press(KeyEvent.KEYCODE_DPAD_RIGHT).getId());
        item = press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(R.id.view71, item.getId());
        // The same rule as on the first page, applied with the FrameScrollLayout's own width.
        assertEquals(item.getRight() - page2.getWidth() + 50, page2.getScrollX());

        // The frame is found as an ImageView child of page2. If there are several, the last one
        // wins because the loop keeps overwriting frame.
        ImageView frame = null;
        for (int i = 0; i < page2.getChildCount(); i++) {
            if (page2.getChildAt(i) instanceof ImageView) {
                frame = (ImageView) page2.getChildAt(i);
            }
        }
        assertNotNull("the focus frame", frame);
        Animation move = frame.getAnimation();
        // Pinning the start time to 0 and sampling at the full duration reads the animation's end
        // state without waiting for real time to pass.
        move.setStartTime(0);
        Transformation t = new Transformation();
        move.getTransformation(FrameScrollLayout.TRANSLATE_ANIM_DURATION_TIME, t);
        float[] m = new float[9];
        t.getMatrix().getValues(m);
        // The translation in the end matrix must match the item's left and top within half a
        // pixel.
        assertEquals("the frame ends on the focused item", item.getLeft(), m[Matrix.MTRANS_X], 0.5f);
        assertEquals(item.getTop(), m[Matrix.MTRANS_Y], 0.5f);

        // Center on view71 is expected to show a toast whose text is the item's id as a decimal
        // string.
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(ShadowToast.showedToast(String.valueOf(R.id.view71)));
    }

    @Test
    public void itemBelowAnotherIsShiftedByItsLeftMarginOnce() {
        act = AppHost.start(ScrollLayoutActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ScrollLayoutActivity.class));
        View above = act.findViewById(R.id.view51);
        View below = act.findViewById(R.id.view81);
        // The margin is read from the layout params, so the check holds whatever value the layout
        // file sets.
        int margin = ((ViewGroup.MarginLayoutParams) below.getLayoutParams()).leftMargin;
        // The margin is added once only: for example, an item above at 40 with a margin of 10 puts
        // the item below at 50, not 60.
        assertEquals(above.getLeft() + margin, below.getLeft());
    }

    @Test
    public void tvLayoutGrowsItsOverlayOnAKeyThatComesBeforeItsSetUp() {
        act = AppHost.start(ScrollLayoutActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ScrollLayoutActivity.class));
        // Builds a two-item layout: first is 100 by 70 at the origin, second is placed right of id
        // 1, and first's next-focus-right points at id 2.
        TVRelativeLayout tv = new TVRelativeLayout(act);
        HomepageItem first = new HomepageItem(act);
        HomepageItem second = new HomepageItem(act);
        first.setId(1);
        second.setId(2);
        first.setFocusable(true);
        first.setNextFocusRightId(2);
        RelativeLayout.LayoutParams right = new RelativeLayout.LayoutParams(100, 70);
        right.addRule(RelativeLayout.RIGHT_OF, 1);
        tv.addView(first, new RelativeLayout.LayoutParams(100, 70));
        tv.addView(second, right);
        act.addContentView(tv, new ViewGroup.LayoutParams(300, 100));
        AppHost.idleFor(100);
        first.requestFocus(); // the child takes the focus itself, so the layout's delayed set-up never runs
        // onKeyDown is called directly rather than dispatched, so the layout itself handles the
        // key.
        tv.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        ViewGroup content = (ViewGroup) act.findViewById(android.R.id.content);
        // The test expects the overlay to sit second-to-last among the content frame's children.
        View overlay = content.getChildAt(content.getChildCount() - 2);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // The overlay's left margin must equal second's left, which means the overlay moved onto
        // the item the key targets.
        assertEquals(second.getLeft(), ((ViewGroup.MarginLayoutParams) overlay.getLayoutParams()).leftMargin);
    }
}
