/*
 * Stand-in (not part of the app): routes of the local server for the avatar and cloud-task thumbnail images (issues: login, cloud offline tasks).
 */
package com.cyvolio.stub;

public final class MemberRoutes {
    private MemberRoutes() {
    }

    static void register() {
    }
}
