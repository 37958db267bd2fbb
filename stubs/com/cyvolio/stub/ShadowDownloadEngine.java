/*
 * Stand-in (not part of the app): the native download engine (DownloadEngine's natives) as a
 * Robolectric shadow. Contract: ../shared/gaps/download.md section 3.
 */
package com.cyvolio.stub;

import com.cyvolio.downloadprovider.service.DownloadEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(value = DownloadEngine.class, isInAndroidSdk = false)
public class ShadowDownloadEngine {
    @RealObject
    private DownloadEngine mEngine;

    @Implementation
    protected int userLogin(String name, String pwdMd5) {
        return StubMember.userLogin(mEngine, name, pwdMd5);
    }

    @Implementation
    protected int unionLogin(String sessionId, long userId) {
        return StubMember.unionLogin(mEngine, sessionId, userId);
    }

    @Implementation
    protected int userCancelLogin() {
        return StubMember.userCancelLogin(mEngine);
    }

    @Implementation
    protected int userLogout() {
        return StubMember.userLogout(mEngine);
    }

    @Implementation
    protected int userPing() {
        return StubMember.userPing(mEngine);
    }

    @Implementation
    protected int userRefresh(String name, String pwdMd5) {
        return StubMember.userRefresh(mEngine, name, pwdMd5);
    }

    @Implementation
    protected int queryHighSpeedChannelFlux() {
        return StubMember.queryHighSpeedChannelFlux(mEngine);
    }
}
