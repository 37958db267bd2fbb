/*
 * Tests PushService's reconnect handling against a Relay, a local TCP forwarder in front of the
 * stub broker that can stay down, start listening, or cut all its connections. setUp starts the
 * servers and the app, then registers a callback that collects message contents and counts
 * connections. Each test starts the service on the relay's port, using a topic unique to the test
 * instance. Recovery is forced by firing the reconnect alarm, sending the keep-alive action, or
 * broadcasting connectivity changes. Each step ends by waiting for the connection count and
 * checking that a published message arrives. tearDown stops the service and closes the relay.
 */
package com.cyvolio.xunleitv.cloudpush.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyvolio.common.config.PathConfig;
import com.cyvolio.stub.StubBroker;
import com.cyvolio.xunleitv.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

/** The service's own actions: start, the reconnect and keep-alive alarms, connection and network loss. */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * nanoTime makes the topic, and the client id built from it, differ between test instances.
     */
    private final String topic = "t" + System.nanoTime();
    private final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
    /**
     * A one-element array lets the anonymous callback increment it. Reads and writes lock the
     * array.
     */
    private final int[] connected = {0};
    private Relay relay;

    @Before
    public void setUp() throws Exception {
        AppHost.startServers();
        AppHost.startApp();
        relay = new Relay();
        IPushService.Stub.asInterface(AppHost.service(PushService.class).onBind(new Intent()))
                .registPushServiceCallback(new PushServiceCallback.Stub() {
                    @Override
                    public void OnMqttMessageArrived(String t, String content) {
                        messages.add(content);
                    }

                    @Override
                    public void OnMqttConnectionLost() {
                    }

                    @Override
                    public void OnMqttConnected() {
                        synchronized (connected) {
                            connected[0]++;
                        }
                    }
                });
    }

    @After
    public void tearDown() {
        PushService.actionStop(app);
        AppHost.idle();
        relay.close();
    }

    @Test
    public void failedFirstConnectIsRetriedByTheReconnectAlarm() throws Exception {
        PushService.actionStart(app, "tcp://127.0.0.1:" + relay.port, topic, "c" + topic);
        AppHost.idle();
        // The relay has not called listen yet, so nothing accepts on its port and the first
        // connect fails.
        assertEquals(0, connected[0]);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The next scheduled alarm must carry the service's reconnect action.
        ShadowAlarmManager.ScheduledAlarm retry = alarms.peekNextScheduledAlarm();
        assertEquals("MQTT_CLIENT_ID.RECONNECT", shadowOf(retry.operation).getSavedIntent().getAction());

        relay.listen(); // the broker is reachable now
        alarms.fireAlarm(retry);
        waitConnected(1);
        assertPushArrives();
        // The service's connection log in the log directory must record the reconnect attempt.
        String log = new String(Files.readAllBytes(new File(PathConfig.getLogDir(), "push_connection.log").toPath()), "UTF-8");
        assertTrue(log.contains("Reconnecting..."));
    }

    @Test
    public void failedFirstConnectIsRetriedWhenTheNetworkComesBackWithoutHoldingTheMainThread() throws Exception {
        PushService.actionStart(app, "tcp://127.0.0.1:" + relay.port, topic, "c" + topic);
        AppHost.idle();
        // Takes the relay port with a socket that never reads, so a connect attempt hangs until a
        // daemon timer closes it 3 s later.
        final ServerSocket silent = new ServerSocket(relay.port, 50, InetAddress.getByName("127.0.0.1")); // takes the connection, never answers
        new Timer(true).schedule(new TimerTask() {
            @Override
            public void run() {
                Relay.close(silent);
            }
        }, 3000);
        long start = System.currentTimeMillis();
        network(true);
        // The broadcast must return within 2 s while the connect is still hanging, which shows the
        // connect runs off the main thread.
        assertTrue("the broadcast does not wait for the connect", System.currentTimeMillis() - start < 2000);
        AppHost.waitUntil("silent broker gone", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return silent.isClosed();
            }
        });
        // The silent socket has released the port, so the real relay can bind it now.
        relay.listen();
        network(true);
        waitConnected(1);
        assertPushArrives();
    }

    @Test
    public void lostConnectionAndLostNetworkAreRecovered() throws Exception {
        relay.listen();
        PushService.actionStart(app, "tcp://127.0.0.1:" + relay.port, topic, "c" + topic);
        AppHost.idle();
        waitConnected(1);

        relay.cutAll(); // the connection drops: the service reconnects by itself
        // connected counts every OnMqttConnected in this test, so after one cut the target is 2.
        waitConnected(2);
        assertPushArrives();

        network(false); // no network: the connection is taken down; the keep-alive alarm brings it back
        app.startService(new Intent(app, PushService.class).setAction("MQTT_CLIENT_ID.KEEPALIVE"));
        AppHost.idle();
        // Third connection overall, brought back by the keep-alive action.
        waitConnected(3);
        assertPushArrives();

        network(false);
        // The network is dropped and then restored, and the restore alone must bring the fourth
        // connection.
        network(true); // the network comes back
        waitConnected(4);
        assertPushArrives();
    }

    private void network(boolean up) {
        // Builds a WiFi NetworkInfo whose detailed state and state both follow up, then sends it
        // in a connectivity broadcast.
        NetworkInfo info = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
        AppHost.idle();
    }

    /**
     * Waits until at least n connections have been reported, counting every earlier one in the
     * test.
     */
    private void waitConnected(final int n) {
        AppHost.waitUntil("connected " + n, new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                synchronized (connected) {
                    return connected[0] >= n;
                }
            }
        });
    }

    private void assertPushArrives() throws Exception {
        // Cleared first so that a message from an earlier step cannot satisfy the wait.
        messages.clear();
        StubBroker.publish(topic, "{\"msgId\":\"1\",\"msgType\":\"url\",\"content\":\"u\"}");
        AppHost.waitUntil("message", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return !messages.isEmpty();
            }
        });
    }

    /** A TCP relay to the broker that can be down, come up, and cut its live connections. */
    static final class Relay implements Runnable {
        /**
         * Fixed for the relay's lifetime, so the service's address stays valid across listen and
         * close.
         */
        final int port;
        private ServerSocket server;
        private final List<Socket> open = Collections.synchronizedList(new ArrayList<Socket>());

        Relay() throws IOException {
            // Asks the system for a free port and releases it at once. listen binds it later, so
            // the port is not reserved in between.
            ServerSocket probe = new ServerSocket(0);
            port = probe.getLocalPort();
            probe.close();
        }

        void listen() throws IOException {
            // Binds to loopback only, with a backlog of 50, and starts the accept loop on its own
            // thread.
            server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
            new Thread(this, "relay").start();
        }

        @Override
        public void run() {
            // The loop ends only when accept or the broker connect throws, for example after close
            // shuts the server socket.
            try {
                while (true) {
                    Socket in = server.accept();
                    // Each accepted client gets its own broker connection. Both sockets are
                    // tracked so cutAll can close them, and two pumps copy bytes in each
                    // direction.
                    Socket out = new Socket("127.0.0.1", StubBroker.start());
                    open.add(in);
                    open.add(out);
                    pump(in, out);
                    pump(out, in);
                }
            } catch (IOException e) {
                // closed
            }
        }

        private void pump(final Socket from, final Socket to) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    byte[] buf = new byte[4096];
                    try {
                        InputStream in = from.getInputStream();
                        OutputStream out = to.getOutputStream();
                        // Copies until end of stream. After that, or on any error, both sockets
                        // are closed, which also ends the opposite pump.
                        for (int n; (n = in.read(buf)) > 0; ) {
                            out.write(buf, 0, n);
                        }
                    } catch (IOException e) {
                        // cut
                    }
                    close(from);
                    close(to);
                }
            }, "relay-pump").start();
        }

        void cutAll() {
            // Iterating a synchronized list requires holding its lock by hand.
            synchronized (open) {
                for (Socket s : open) {
                    close(s);
                }
                open.clear();
            }
        }

        /**
         * Stops accepting before cutting live connections. server is null if listen was never
         * called.
         */
        void close() {
            if (server != null) {
                close(server);
            }
            cutAll();
        }

        /**
         * Close errors are ignored, so closing a socket twice, as pumps and cutAll may, is
         * harmless.
         */
        private static void close(java.io.Closeable c) {
            try {
                c.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
