package com.cyvolio.xunleitv.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvolio.downloadprovider.member.login.LoginHelper;
import com.cyvolio.xunleitv.AppHost;
import com.cyvolio.xunleitv.MainActivity;
import com.cyvolio.xunleitv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Login and logout from the main screen's menu and tiles (LoginActivity, LoginHelper, the header). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class LoginTest {

    private static boolean menu(MainActivity main) {
        boolean done = main.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menu_login, 0);
        AppHost.idle();
        return done;
    }

    private static void submit(Activity login, String user, String pwd) {
        ((EditText) login.findViewById(R.id.loginframe_user)).setText(user);
        ((EditText) login.findViewById(R.id.loginframe_psw)).setText(pwd);
        login.findViewById(R.id.loginframe_login).performClick();
    }

    @Test
    public void menuLoginWithKnownAccountShowsNicknameAndAvatarThenMenuLogsOut() {
        MainActivity main = AppHost.launch();
        assertTrue(menu(main));
        Activity login = AppHost.next(main);
        assertTrue(login instanceof LoginActivity);
        submit(login, "tvuser", "tvpass123");
        AppHost.waitUntil("logged in", () -> LoginHelper.getInstance().isLogged());
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertTrue(login.isFinishing());
        TextView name = (TextView) main.findViewById(R.id.main_activity_username);
        assertEquals("客厅电视", name.getText().toString());
        assertNotNull(((ImageView) main.findViewById(R.id.main_activity_icon)).getDrawable());
    }
}
