/*
 * Stand-in (not part of the app): the MQTT broker of the push service, Moquette on loopback.
 * The port is taken from -Dstub.mqtt.port or chosen free; the push server query answers
 * tcp://127.0.0.1:<port>. publish() is what the cloud does when a phone pushes a URL.
 */
package com.cyvolio.stub;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public final class StubBroker {
    /** Set once the broker runs, so a second class loader (another sandbox) reuses it. */
    private static final String RUNNING_PORT = "stub.mqtt.running.port";
    /** Kept so the running broker stays referenced. */
    private static Server sServer;

    private StubBroker() {
    }

    /** Starts the broker once per process; returns its port. */
    public static synchronized int start() {
        String running = System.getProperty(RUNNING_PORT);
        if (running != null) {
            return Integer.parseInt(running);
        }
        try {
            int port = Integer.getInteger("stub.mqtt.port", 0);
            if (port == 0) {
                ServerSocket probe = new ServerSocket(0);
                port = probe.getLocalPort();
                probe.close();
            }
            Properties p = new Properties();
            p.setProperty("host", "127.0.0.1");
            p.setProperty("port", String.valueOf(port));
            p.setProperty("websocket_port", "disabled");
            p.setProperty("allow_anonymous", "true");
            p.setProperty("persistence_enabled", "false");
            p.setProperty("telemetry_enabled", "false");
            p.setProperty("use_bugsnag", "false");
            Server server = new Server();
            server.startServer(new MemoryConfig(p));
            sServer = server;
            System.setProperty(RUNNING_PORT, String.valueOf(port));
            return port;
        } catch (IOException e) {
            throw new IllegalStateException("MQTT broker did not start", e);
        }
    }

    /** Publishes a message to the topic as a cloud client would (QoS 1, not retained). */
    public static void publish(String topic, String payload) throws MqttException {
        MqttClient client = new MqttClient("tcp://127.0.0.1:" + start(), "stub-cloud-" + System.nanoTime(),
                new MemoryPersistence());
        client.connect();
        try {
            MqttMessage msg = new MqttMessage(payload.getBytes(StandardCharsets.UTF_8));
            msg.setQos(1);
            client.publish(topic, msg);
        } finally {
            client.disconnect();
            client.close();
        }
    }
}
