package com.cyvolio.xunleitv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.cloud.widget.FocusedRelativeLayout;
import com.cyvolio.cloud.widget.HotPlayFocusedRelativeLayout;
import com.cyvolio.downloadprovider.member.login.LoginHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

/** The main screen: its home tiles, the D-pad rules of the header and the double Back quit. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class MainScreenTest {
    private MainActivity main;
    private FocusedRelativeLayout grid;

    @Before
    public void setUp() {
        main = AppHost.launch();
        AppHost.idleFor(300); // onResume hands the focus to the home grid after 300 ms
        grid = (FocusedRelativeLayout) main.findViewById(R.id.view4).getParent();
    }

    private void press(int keyCode) {
        // Robolectric answers Activity.getCurrentFocus() only with what is set here; Android
        // answers the window's focused view, which the D-pad rules ask for
        shadowOf(main).setCurrentFocus(main.getWindow().getCurrentFocus());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        AppHost.idle();
    }

    @Test
    public void secondTileShowsComingSoonToast() {
        assertTrue(grid.isFocused());
        assertSame(main.findViewById(R.id.view4), grid.getSelectedView());
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertSame(main.findViewById(R.id.view5), grid.getSelectedView());
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("敬请期待", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void arrowsLeaveTheGridIntoTheHeaderAndMoveWithinIt() {
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertSame("down moves within the grid", main.findViewById(R.id.view7), grid.getSelectedView());
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue("at the left edge the grid keeps the focus", grid.isFocused());
        press(KeyEvent.KEYCODE_DPAD_UP);
        press(KeyEvent.KEYCODE_DPAD_UP);
        View header = main.getWindow().getCurrentFocus();
        int id = header.getId();
        assertTrue("the top row's up leaves the grid into the header",
                id == R.id.main_activity_username || id == R.id.main_activity_appname);
        boolean onName = id == R.id.main_activity_username;
        press(onName ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(onName ? R.id.main_activity_appname : R.id.main_activity_username, main.getWindow().getCurrentFocus().getId());
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("nothing above the header", onName ? R.id.main_activity_appname : R.id.main_activity_username,
                main.getWindow().getCurrentFocus().getId());
    }

    @Test
    public void firstBackShowsExitTipAndSecondWithinTwoSecondsQuits() throws InterruptedException {
        press(KeyEvent.KEYCODE_BACK);
        Toast first = ShadowToast.getLatestToast();
        assertEquals(main.getString(R.string.exit_tips), ((TextView) first.getView()).getText().toString());
        Thread.sleep(2100); // the app times the presses with the wall clock
        press(KeyEvent.KEYCODE_BACK);
        Toast again = ShadowToast.getLatestToast();
        assertNotSame("a slower second press shows the tip again", first, again);
        assertEquals(main.getString(R.string.exit_tips), ((TextView) again.getView()).getText().toString());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        assertFalse(main.isFinishing());
        press(KeyEvent.KEYCODE_BACK);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void hotPlayLayoutDrawsEachOfItsTenTilesOnceWhicheverIsSelected() {
        HotPlayFocusedRelativeLayout hot = new HotPlayFocusedRelativeLayout(main);
        for (int i = 0; i < 10; i++) {
            hot.addView(new View(main));
        }
        for (int selected = 0; selected < 10; selected++) {
            hot.setSelectedIndex(selected);
            Set<Integer> drawn = new HashSet<Integer>();
            for (int pass = 0; pass < 10; pass++) {
                drawn.add(hot.getChildDrawingOrder(pass));
            }
            assertEquals("selected " + selected, 10, drawn.size());
        }
    }

    @Test
    public void aClosedMainScreenIsToldNoMoreOfLogins() {
        TextView name = (TextView) main.findViewById(R.id.main_activity_username);
        name.setText("tvuser");
        main.finish();
        AppHost.idle(); // destroyed
        LoginHelper.getInstance().onUserLogoutCompleted(0, 0);
        assertEquals("tvuser", name.getText().toString());
    }
}
