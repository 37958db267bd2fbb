/*
 * Stand-in (not part of the app): the sign-in side of the native engine. The engine's login
 * natives (ShadowDownloadEngine) hand over to these methods, which answer through the engine's
 * own callbacks (loginCallBackNotify, logoutCallBackNotify, pingCallBackNotify,
 * refreshCallBackNotify, queryHighSpeedChannelFluxCallBack).
 */
package com.cyvolio.stub;

import com.cyvolio.downloadprovider.service.DownloadEngine;

public final class StubMember {
    private StubMember() {
    }

    public static int userLogin(DownloadEngine engine, String name, String pwdMd5) {
        return 0;
    }

    public static int unionLogin(DownloadEngine engine, String sessionId, long userId) {
        return 0;
    }

    public static int userCancelLogin(DownloadEngine engine) {
        return 0;
    }

    public static int userLogout(DownloadEngine engine) {
        return 0;
    }

    public static int userPing(DownloadEngine engine) {
        return 0;
    }

    public static int userRefresh(DownloadEngine engine, String name, String pwdMd5) {
        return 0;
    }

    public static int queryHighSpeedChannelFlux(DownloadEngine engine) {
        return 0;
    }
}
