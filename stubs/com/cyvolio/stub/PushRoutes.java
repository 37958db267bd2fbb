/*
 * Stand-in (not part of the app): routes of the local server for push bind and push server query, classify, tasklistsync and the remote-download portal (issues: cloud push, protocol calls).
 */
package com.cyvolio.stub;

public final class PushRoutes {
    private PushRoutes() {
    }

    static void register() {
    }
}
