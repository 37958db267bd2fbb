/*
 * Checks that XLBroadcast keeps one receiver registered while any listener is held, hands battery
 * and connectivity broadcasts to every listener, replays the last battery state to a listener
 * added later, and unregisters when the last listener goes. Both listeners append to the same got
 * list, so a count of 2 means each listener received one copy.
 */
package com.cyvolio.xunleitv.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** XLBroadcast: one receiver while listeners are held, battery and network handed on. */
@RunWith(RobolectricTestRunner.class)
public class XLBroadcastTest {
    private final List<String> got = new ArrayList<String>();

    private XLBroadcast.XLBroadcastListener listener() {
        return new XLBroadcast.XLBroadcastListener() {
            @Override
            public void onNetworkStateChange(Intent intent) {
                got.add("net");
            }

            @Override
            public void onBetrryStateChanged(Intent intent) {
                // A missing level would read as -1, so "battery 42" shows that the extra came
                // through.
                got.add("battery " + intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1));
            }
        };
    }

    /**
     * Counts registrations whose receiver class is nested in XLBroadcast; one receiver registered
     * with two filters counts twice, which is why it reads as 2.
     */
    private static int receivers() {
        int n = 0;
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (w.getBroadcastReceiver().getClass().getEnclosingClass() == XLBroadcast.class) {
                n++;
            }
        }
        return n;
    }

    private static void idle() {
        // Delivers broadcasts and other work queued on the main looper before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void registersOnceHandsOnBroadcastsAndUnregistersWithTheLastListener() {
        Application app = RuntimeEnvironment.getApplication();
        XLBroadcast.XLBroadcastListener a = listener();
        XLBroadcast.XLBroadcastListener b = listener();
        XLBroadcast.registerBroadcastListener(a);
        XLBroadcast.registerBroadcastListener(b);
        idle();
        assertEquals("one receiver, with its two filters", 2, receivers());

        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals("each listener gets each", 2, Collections.frequency(got, "battery 42"));
        assertEquals(2, Collections.frequency(got, "net"));

        XLBroadcast.unregisterBroadcastListener(a);
        idle();
        // Unregistering one of the two listeners leaves the receiver in place.
        assertEquals("still held by the second listener", 2, receivers());
        got.clear();
        XLBroadcast.registerBroadcastListener(a);
        idle();
        // No broadcast has been sent since re-registering, so this entry can only be the replay.
        assertEquals("the last battery state is replayed to a new listener", "battery 42", got.get(0));

        XLBroadcast.unregisterBroadcastListener(a);
        XLBroadcast.unregisterBroadcastListener(b);
        idle();
        assertEquals(0, receivers());
        got.clear();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // With the receiver gone, the broadcast reaches neither listener.
        assertEquals(0, got.size());
    }
}
