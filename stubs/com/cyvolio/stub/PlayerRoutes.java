/*
 * Stand-in (not part of the app): routes of the local server for the media files and captions the player fetches (issue: video player).
 */
package com.cyvolio.stub;

public final class PlayerRoutes {
    private PlayerRoutes() {
    }

    static void register() {
    }
}
