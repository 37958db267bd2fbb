/*
 * Stand-in (not part of the app): routes of the local server for the files that download tasks fetch (issue: download tasks).
 */
package com.cyvolio.stub;

public final class DownloadRoutes {
    private DownloadRoutes() {
    }

    static void register() {
    }
}
