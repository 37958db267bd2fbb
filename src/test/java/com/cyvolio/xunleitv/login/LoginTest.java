/*
 * Robolectric tests of logging in and out from the TV main screen, the login form, and
 * LoginHelper's session and observers. Logins run either through LoginActivity's form or through
 * LoginHelper.userLogin, and then poll until isLogged turns true. Results are checked in the
 * header's name and avatar, the menu item's title, toasts, and the activity started after login.
 * The GOTO_ACTIVITY extra picks that next activity: the cloud list or the VOD list. The last test
 * restarts the application object to show a stored account logs in again, then records the events
 * of each observer type across refresh, ping, logout, cancel and a manual login.
 */
package com.cyvolio.xunleitv.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvolio.downloadprovider.member.login.LoginHelper;
import com.cyvolio.downloadprovider.service.DownloadService;
import com.cyvolio.xunleitv.AppHost;
import com.cyvolio.xunleitv.MainActivity;
import com.cyvolio.xunleitv.R;
import com.cyvolio.xunleitv.lixian.LixianActivity;
import com.cyvolio.xunleitv.vod.ui.VodAllListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Login and logout from the main screen (LoginActivity, LoginHelper, the header and menu). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class LoginTest {

    /** Picks the main screen's one menu item, as the MENU key and a click do (the panel is prepared anew). */
    private static void menu(MainActivity main) {
        main.closeOptionsMenu();
        // The call returns true only if an item with this id was found and its action run, so a
        // missing or renamed item fails here.
        assertTrue(main.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menu_login, 0));
        AppHost.idle();
    }

    private static String menuTitle(MainActivity main) {
        // A fresh menu shows the title the activity would set now, which switches between the
        // login and logout strings as the session changes.
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.menu_login).getTitle().toString();
    }

    private static void submit(Activity login, String user, String pwd) {
        ((EditText) login.findViewById(R.id.loginframe_user)).setText(user);
        ((EditText) login.findViewById(R.id.loginframe_psw)).setText(pwd);
        login.findViewById(R.id.loginframe_login).performClick();
        // The login request is sent through posted work, so the looper runs before any result is
        // read.
        AppHost.idle();
    }

    private static void loggedIn() {
        AppHost.waitUntil("logged in", () -> LoginHelper.getInstance().isLogged());
    }

    private static String header(MainActivity main) {
        return ((TextView) main.findViewById(R.id.main_activity_username)).getText().toString();
    }

    private static int iconRes(MainActivity main) {
        // The resource the avatar drawable was made from tells the default icon apart from a
        // loaded portrait.
        return shadowOf(((ImageView) main.findViewById(R.id.main_activity_icon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void menuLoginWithKnownAccountShowsNicknameAndAvatar() {
        MainActivity main = AppHost.launch();
        assertEquals(main.getString(R.string.menu_login), menuTitle(main));
        menu(main);
        // The menu item started LoginActivity while logged out; AppHost.next gives the activity
        // that main started.
        Activity login = AppHost.next(main);
        assertTrue(login instanceof LoginActivity);
        AppHost.png(login, "login");
        submit(login, "tvuser", "tvpass123");
        loggedIn();
        AppHost.idle();
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        // After a successful login the form closes itself, and the header shows the account's
        // nickname.
        assertTrue(login.isFinishing());
        assertEquals("客厅电视", header(main));
        AppHost.png(main, "home-logged-in");
        assertNotNull("avatar from the portrait file", ((ImageView) main.findViewById(R.id.main_activity_icon)).getDrawable());
        assertEquals(main.getString(R.string.menu_unlogin), menuTitle(main));
        assertEquals("the login screen keeps the account", "tvuser", LoginPreference.getUsername(main));
    }

    @Test
    public void accountWithoutNicknameShowsItsNameAndMenuLogoutResetsHeader() {
        MainActivity main = AppHost.launch();
        LoginHelper.getInstance().userLogin("plainuser", "plain456");
        loggedIn();
        AppHost.idle();
        assertEquals("plainuser", header(main));
        List<Boolean> byUser = new ArrayList<Boolean>();
        // The observer is registered before the menu logout, so the single value it gets is the
        // flag of that user-started logout.
        LoginHelper.getInstance().addLogoutObserver(byUser::add);
        menu(main);
        AppHost.waitUntil("logout answered", () -> !byUser.isEmpty());
        assertFalse(LoginHelper.getInstance().isLogged());
        assertEquals("[true]", byUser.toString());
        // After logout the header, avatar and menu title all return to their logged-out state.
        assertEquals("登录", header(main));
        assertEquals(R.drawable.homepage_user_icon, iconRes(main));
        assertEquals(main.getString(R.string.menu_login), menuTitle(main));
    }

    @Test
    public void wrongInputGivesItsToastFocusAndReenabledFields() {
        // Only the application is started, and LoginActivity opens on its own without MainActivity
        // behind it.
        AppHost.startApp();
        Activity login = AppHost.start(LoginActivity.class, null);
        EditText user = (EditText) login.findViewById(R.id.loginframe_user);
        EditText pwd = (EditText) login.findViewById(R.id.loginframe_psw);

        submit(login, "tvuser", "wrong-pass");
        AppHost.waitUntil("answer", () -> "帐号或密码错误,请重新输入".equals(ShadowToast.getTextOfLatestToast()));
        // After each refused login the fields are enabled again, so the user can retry without
        // reopening the screen.
        assertTrue(user.isEnabled() && pwd.isEnabled());
        assertFalse(LoginHelper.getInstance().isLogged());
        assertNull("a refused password is not kept for auto-login", LoginHelper.getInstance().getUserPasswordMd5());

        submit(login, "nobody", "whatever1");
        AppHost.waitUntil("answer", () -> "帐号不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(user.isEnabled() && pwd.isEnabled());
        assertFalse(login.isFinishing());

        // An account of only spaces counts as empty: the check fails before any request and moves
        // focus to the account field.
        submit(login, "  ", "secret");
        assertEquals(login.getString(R.string.please_enter_account), ShadowToast.getTextOfLatestToast());
        assertTrue(user.isFocused());
        submit(login, "tvuser", " ");
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        assertTrue(pwd.isFocused());

        user.setText("");
        user.requestFocus();
        // Characters are inserted at the cursor one at a time, as typing does, so the field's
        // length limit drops the 41st.
        for (int i = 0; i < 41; i++) { // typed one by one: the 41st character is dropped
            user.getText().insert(user.getSelectionStart(), "a");
        }
        assertEquals(40, user.length());
        // This text is 52 characters long; set in one go, the field is cleared instead of being
        // cut to 40.
        user.setText("b234567890123456789012345678901234567890123456789012"); // pasted, over 50
        assertEquals("用户名不能超过40个字符", ShadowToast.getTextOfLatestToast());
        assertEquals(0, user.length());
        pwd.setText("1234567890123456789"); // over 18
        assertEquals("密码不能超过16个字符", ShadowToast.getTextOfLatestToast());
        assertEquals(0, pwd.length());
    }

    @Test
    public void lixianTileWhenLoggedOutLogsInFirstThenOpensTheCloudList() {
        MainActivity main = AppHost.launch();
        // Logged out, the cloud-play tile starts LoginActivity with the VOD target instead of its
        // own screen.
        main.findViewById(R.id.view7).performClick();
        Intent cloudPlay = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), cloudPlay.getComponent().getClassName());
        assertEquals(GotoActivityConstants.VOD, cloudPlay.getStringExtra(LoginActivity.GOTO_ACTIVITY));

        main.findViewById(R.id.view6).performClick();
        Activity login = AppHost.next(main);
        assertEquals(GotoActivityConstants.LIXIAN, login.getIntent().getStringExtra(LoginActivity.GOTO_ACTIVITY));
        // A login from a screen opened with the LIXIAN target goes straight on to LixianActivity
        // once it succeeds.
        submit(login, "tvuser", "tvpass123");
        loggedIn();
        Activity next = AppHost.next(login);
        assertTrue(next instanceof LixianActivity);
    }

    @Test
    public void loginThenCloudPlayTargetOpensTheVodList() {
        AppHost.startApp();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class);
        intent.putExtra(LoginActivity.GOTO_ACTIVITY, GotoActivityConstants.VOD);
        Activity login = AppHost.start(LoginActivity.class, intent);
        submit(login, "tvuser", "tvpass123");
        loggedIn();
        AppHost.idle();
        // With the VOD target, a successful login starts the VOD list activity.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VodAllListActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void storedAccountLogsInAtStartAndRefreshPingAndObserversKeepTheSession() {
        AppHost.launch();
        LoginHelper.getInstance().userLogin("bigcloud", "bigcloud789");
        loggedIn();
        // Calling onCreate again, followed by startApp, acts like a new process start, and the
        // stored account logs in with no form.
        RuntimeEnvironment.getApplication().onCreate(); // the app's process starts again
        AppHost.startApp();
        loggedIn();
        MainActivity main = AppHost.start(MainActivity.class, null);
        assertEquals("大云盘", header(main));
        LoginHelper helper = LoginHelper.getInstance();
        // The restored session has the account's user id and member status from the server, not
        // only the name in the header.
        assertEquals(100003L, helper.getUserId());
        assertTrue(helper.isDiamondMember());

        List<String> events = new ArrayList<String>();
        helper.addRefreshUserInfoObserver((err, isNew) -> events.add("refresh " + err + " " + isNew));
        helper.addLogingStateChangedObserver(logging -> events.add("logging " + logging));
        helper.addLoginCompletedObserver((event, err, auto) -> events.add("login " + event + " " + err + " " + auto));
        helper.addLogoutObserver(byUser -> events.add("logout " + byUser));
        helper.addQueryHighSpeedChannelFluxObserver((status, uid, total, remain) -> events.add("flux " + status + " " + uid));
        helper.queryHighSpeedChannelFlux();
        // The flux answer carries status 2 and the user id, and the total is then readable from
        // the helper.
        AppHost.waitUntil("flux", () -> events.contains("flux 2 100003"));
        assertEquals(53687091200L, helper.getFlowTotal());
        helper.refreshUserInfo();
        AppHost.waitUntil("refresh", () -> events.contains("refresh 0 false"));
        // The ping runs on the engine's schedule; after 100 ms of fake time the session must still
        // be valid.
        DownloadService.getInstance().getEngine().postUserPingRunner();
        AppHost.idleFor(100);
        assertTrue("ping keeps the session", helper.isLogged());

        helper.logout(true);
        AppHost.waitUntil("logout", () -> events.contains("logout true"));
        helper.refreshUserInfo();
        // The test checks this straight after the call with no wait, and a refresh while logged
        // out reports error 2.
        assertTrue("no refresh while logged out", events.contains("refresh 2 false"));
        helper.cancelLogin();
        AppHost.waitUntil("cancel answered", () -> events.contains("logging false"));
        helper.userLogin("bigcloud", "bigcloud789");
        // A manual login reports completion with error 0 and the auto flag false, and before that
        // the logging-state observer saw true.
        AppHost.waitUntil("manual login", () -> events.contains("login 0 0 false"));
        assertTrue(events.contains("logging true"));
    }
}
