/*
 * Stand-in (not part of the app): the MQTT broker of the push service, Moquette on loopback.
 */
package com.cyvolio.stub;

public final class StubBroker {
    private StubBroker() {
    }

    /** Starts the broker once per process; returns its port. */
    public static synchronized int start() {
        return 0;
    }
}
