/*
 * Checks the push path from app launch to playback. Launching registers the device, obtains a
 * six-digit verify code, and starts PushService against the local stub broker, subscribed to that
 * code. Most tests begin with launchAndWaitForPush. phonePushes plays the phone's part over HTTP,
 * progressDialogs polls the shown dialogs, and playerUrl reads the URL out of the player intent.
 * One test clears the peer id to exercise the error path, and one sends the bind and query
 * requests directly with values containing spaces.
 */
package com.cyvolio.xunleitv.cloudpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;

import com.cyvolio.common.config.DevConfig;
import com.cyvolio.stub.StubBroker;
import com.cyvolio.xunleitv.AppHost;
import com.cyvolio.xunleitv.MainActivity;
import com.cyvolio.xunleitv.R;
import com.cyvolio.xunleitv.cloudpush.base.IPushService;
import com.cyvolio.xunleitv.cloudpush.base.PushService;
import com.cyvolio.xunleitv.cloudpush.base.PushServiceCallback;
import com.cyvolio.xunleitv.cloudpush.protocol.BindPushDevice;
import com.cyvolio.xunleitv.cloudpush.protocol.QueryPushServer;
import com.cyvolio.xunleitv.vodplayer.VideoPlayerActivity;
import com.cyvolio.xunleitv.vodplayer.VideoPlayerParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

/** Push at start: verify code, push server, PushService on the broker; a pushed URL opens the player. */
@RunWith(RobolectricTestRunner.class)
public class CloudPushTest {

    /** Launches the app and waits until PushService was started with this device's values. */
    private static MainActivity launchAndWaitForPush() {
        MainActivity main = AppHost.launch();
        AppHost.waitUntil("push service started", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // PushService's static client id equals the peer id only once actionStart has run
                // with this device's values, so it serves as the start signal.
                return DevConfig.getPeerId().equals(PushService.MQTT_CLIENT_ID);
            }
        });
        return main;
    }

    @Test
    public void launchBindsDeviceAndSubscribesToItsVerifyCode() throws Exception {
        launchAndWaitForPush();
        // getInstance(null) reads the helper the launch already built. Its code must be exactly
        // six digits.
        String code = CloudPushHelper.getInstance(null).getDevVerifyCode();
        assertTrue(code, code.matches("\\d{6}"));
        // The subscribed topic is the verify code itself, and the host is the stub broker on the
        // loopback port its start call returns.
        assertEquals(code, PushService.REQUEST_TOPIC);
        assertEquals("tcp://127.0.0.1:" + StubBroker.start(), PushService.MQTT_HOST);

        final List<String> got = Collections.synchronizedList(new ArrayList<String>());
        // Binds straight to the running service's binder and registers a callback that records
        // each message as topic and content.
        IPushService service = IPushService.Stub.asInterface(AppHost.service(PushService.class).onBind(new Intent()));
        service.registPushServiceCallback(new PushServiceCallback.Stub() {
            @Override
            public void OnMqttMessageArrived(String topic, String content) {
                got.add(topic + " " + content);
            }

            @Override
            public void OnMqttConnectionLost() {
            }

            @Override
            public void OnMqttConnected() {
            }
        });
        // Publishes on the code's topic, then waits until the callback has recorded one message.
        StubBroker.publish(code, "{\"msgId\":\"1\",\"msgType\":\"url\",\"content\":\"x\"}");
        waitFor("message", got);
        assertTrue(got.get(0).startsWith(code + " {"));
    }

    @Test
    public void settingTileShowsVerifyCode() {
        MainActivity main = launchAndWaitForPush();
        // Clicking view9 must show the verify code as a toast.
        main.findViewById(R.id.view9).performClick();
        AppHost.idle();
        assertEquals(CloudPushHelper.getInstance(null).getDevVerifyCode(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pushedUrlShowsDialogThenOpensPlayer() throws Exception {
        launchAndWaitForPush();
        // A push first shows a progress dialog. After about 2 s the dialog is gone and the next
        // started activity is the player carrying the pushed URL.
        phonePushes("http://media.example/pushed.mp4");
        List<ProgressDialog> dialogs = progressDialogs(1);
        assertTrue(dialogs.get(0).isShowing());
        AppHost.idleFor(2000);
        assertFalse(dialogs.get(0).isShowing());
        assertEquals("http://media.example/pushed.mp4", playerUrl(shadowOf(app()).getNextStartedActivity()));
    }

    @Test
    public void twoQuickPushesOnARecreatedActivityBothPlay() throws Exception {
        MainActivity first = launchAndWaitForPush();
        Intent launcher = first.getIntent();
        // Starting MainActivity again with the launcher intent gives a second instance, and both
        // pushes must land on it rather than on the first one.
        MainActivity second = AppHost.start(MainActivity.class, launcher);
        phonePushes("http://media.example/a.mp4");
        phonePushes("http://media.example/b.mp4");
        List<ProgressDialog> dialogs = progressDialogs(2);
        assertEquals(2, dialogs.size());
        // Each dialog's context is unwrapped through its base contexts until a MainActivity or a
        // non-wrapper is reached, and it must be the second activity.
        for (ProgressDialog d : dialogs) {
            Context c = d.getContext();
            while (c instanceof ContextWrapper && !(c instanceof MainActivity)) {
                c = ((ContextWrapper) c).getBaseContext();
            }
            assertSame(second, c);
        }
        AppHost.idleFor(2000);
        assertFalse(dialogs.get(0).isShowing());
        assertFalse(dialogs.get(1).isShowing());
        // A set is used because the order in which the two players start is not checked.
        Set<String> played = new HashSet<String>();
        played.add(playerUrl(shadowOf(app()).getNextStartedActivity()));
        played.add(playerUrl(shadowOf(app()).getNextStartedActivity()));
        assertEquals(new HashSet<String>(Arrays.asList("http://media.example/a.mp4", "http://media.example/b.mp4")), played);
    }

    @Test
    public void errorReplyLeavesPushOffWithoutCrash() {
        // a device without a peer id: both push servers answer rtn != 0
        app().getSharedPreferences("dev_config", Context.MODE_PRIVATE).edit().putString("peer_id", "").commit();
        MainActivity main = AppHost.launch();
        // Forty idles of 50 ms, 2 s in total, give the failing requests time to finish while the
        // looper runs.
        for (int i = 0; i < 40; i++) {
            AppHost.idleFor(50);
        }
        // No verify code is kept after the error replies.
        assertNull(CloudPushHelper.getInstance(null).getDevVerifyCode());
        for (ServiceConnection c : shadowOf(app()).getBoundServiceConnections()) {
            // Anonymous and nested classes have names that start with CloudPushHelper's name, so
            // this rejects any bound connection owned by the helper.
            assertFalse(c.getClass().getName().startsWith(CloudPushHelper.class.getName()));
        }
        // The activity must still be running after the errors.
        assertFalse(main.isFinishing());
    }

    @Test
    public void modelNameWithSpacesStillBindsAndFindsThePushServer() {
        AppHost.startApp();
        final List<Integer> rtn = Collections.synchronizedList(new ArrayList<Integer>());
        // The device name and version contain spaces, and both requests must still succeed.
        BindPushDevice.PushDeviceBindParam bind = new BindPushDevice.PushDeviceBindParam();
        bind.mProductId = 1;
        bind.mDeviceType = "xunlei_tv";
        bind.mDeviceName = "Mi Box S";
        bind.mVersion = "1.0 beta";
        bind.mPeerId = DevConfig.getPeerId();
        new BindPushDevice(bind, new BindPushDevice.OnBindPushDeviceResponseListener() {
            @Override
            public void OnResponse(int requestId, int responseCode, BindPushDevice.PushDeviceBindRerult result) {
                // Records rtn from the parsed result, or the response code when no result was
                // parsed, so a failed request still shows up in the list.
                rtn.add(result == null ? responseCode : result.rtn);
            }
        }).execute();
        QueryPushServer.QueryPushServerParam query = new QueryPushServer.QueryPushServerParam();
        query.mProductId = 1;
        query.mDeviceType = "xunlei_tv";
        query.mDeviceName = "Mi Box S";
        query.mVersion = "1.0 beta";
        query.mPeerId = DevConfig.getPeerId();
        new QueryPushServer(query, new QueryPushServer.OnQueryPushServerResponseListener() {
            @Override
            public void OnResponse(int requestId, int responseCode, QueryPushServer.QueryPushServerRerult result) {
                rtn.add(result == null ? responseCode : result.rtn);
            }
        }).execute();
        AppHost.waitUntil("both replies", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return rtn.size() == 2;
            }
        });
        // The list comparison is ordered, but both entries are expected to be 0, so either reply
        // may come first.
        assertEquals(Arrays.asList(0, 0), rtn);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** What the phone does: asks the push server to send the URL to the TV showing the code. */
    private static void phonePushes(String url) throws Exception {
        String code = CloudPushHelper.getInstance(null).getDevVerifyCode();
        // The code and URL go into the query string as they are, without URL encoding.
        HttpURLConnection conn = (HttpURLConnection) new URL("http://10.10.27.8/pushUrl?verifyCode=" + code + "&url=" + url).openConnection();
        InputStream in = conn.getInputStream();
        // The \A delimiter makes the Scanner return the whole body as one token.
        String reply = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        assertTrue(reply, reply.contains("\"rtn\":0"));
    }

    /**
     * Rebuilds the list from the currently shown dialogs on each poll and stops once at least
     * count progress dialogs are there. The list from the last poll is returned.
     */
    private static List<ProgressDialog> progressDialogs(final int count) {
        final List<ProgressDialog> found = new ArrayList<ProgressDialog>();
        AppHost.waitUntil("push dialog", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                found.clear();
                for (Dialog d : ShadowDialog.getShownDialogs()) {
                    if (d instanceof ProgressDialog) {
                        found.add((ProgressDialog) d);
                    }
                }
                return found.size() >= count;
            }
        });
        return found;
    }

    /**
     * Checks that the intent targets VideoPlayerActivity, then returns the pushed URL from its
     * serialized VideoPlayerParams extra.
     */
    private static String playerUrl(Intent intent) {
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        VideoPlayerParams params = (VideoPlayerParams) intent.getSerializableExtra("intent_key_vod_player_params");
        return params.mPushUrlInfo.mUrl;
    }

    /**
     * Waits until the list has an entry. It locks on the list itself, which is the lock a
     * Collections.synchronizedList uses for its own methods.
     */
    static void waitFor(String what, final List<?> list) {
        AppHost.waitUntil(what, new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                synchronized (list) {
                    return !list.isEmpty();
                }
            }
        });
    }
}
