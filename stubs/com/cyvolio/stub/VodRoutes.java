/*
 * Stand-in (not part of the app): routes of the local server for the VOD space API and its screenshots (issue: cloud play space).
 */
package com.cyvolio.stub;

public final class VodRoutes {
    private VodRoutes() {
    }

    static void register() {
    }
}
