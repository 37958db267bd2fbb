/*
 * Hosts VodLoginFragment in a bare FragmentActivity on a 960x540 landscape mdpi screen, clicks its
 * login tile and checks that the started intent targets LoginActivity and carries the expected
 * login_tips text.
 */
package com.cyvolio.xunleitv.vod.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.cyvolio.xunleitv.AppHost;
import com.cyvolio.xunleitv.R;
import com.cyvolio.xunleitv.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The cloud-play login prompt: shown by a host screen, its login tile opens LoginActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class VodLoginFragmentTest {
    @Test
    public void loginTileOpensLoginScreenWithItsTip() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new VodLoginFragment()).commit();
        // Runs the commit now so that the fragment's views exist before findViewById.
        host.getSupportFragmentManager().executePendingTransactions();
        host.findViewById(R.id.nologin_right_img).performClick();
        // Lets queued main-thread work run before the started activity is read.
        AppHost.idle();
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("云点播需要登录才能使用", intent.getStringExtra("login_tips"));
    }
}
