/*
 * Drives RemoteDownloadClient against the portal that AppHost starts and checks what the shared
 * listener receives: a server address, then a remote-control session, a refusal for an unknown
 * peer, and the bare HTTP code for an unreadable packet. The listener writes each reply into got
 * and waitReply polls got[0], so a second request in one method needs got[0] cleared first.
 */
package com.cyvolio.xunleitv.remote.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.cyvolio.xunleitv.AppHost;
import com.cyvolio.xunleitv.remote.protocol.entity.GetServerAddrResp;
import com.cyvolio.xunleitv.remote.protocol.entity.RemoteCtrlReq;
import com.cyvolio.xunleitv.remote.protocol.entity.RemoteCtrlResp;
import com.cyvolio.xunleitv.remote.protocol.entity.RemoteResp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

/**
 * A caller asks the portal for the remote-download server, then for its remote-control session,
 * and its listener gets both replies.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteDownloadTest {
    /**
     * Slots hold the result code, the command type and the response, and a non-null got[0] is the
     * arrived flag that waitReply polls.
     */
    private final Object[] got = new Object[3];

    private final RemoteDownloadClient.OnResponseListener listener = new RemoteDownloadClient.OnResponseListener() {
        @Override
        public void onSuccess(int resultCode, short commandType, RemoteResp response) {
            got[1] = commandType;
            got[2] = response;
            // Written last so that when waitReply sees a code, the command type and response are
            // already stored.
            got[0] = resultCode;
        }
    };

    @Before
    public void setUp() {
        AppHost.startServers();
        AppHost.startApp();
    }

    @Test
    public void listenerGetsServerAddressThenRemoteCtrlSession() {
        RemoteDownloadFac.getInstance().addResponseListener(listener);
        RemoteDownloadFac.getInstance().sendGetServerAddrReq();
        waitReply();
        assertEquals(200, got[0]);
        assertEquals(RemoteDownloadProtocol.GET_SERVER_ADDR_RESP, got[1]);
        GetServerAddrResp resp = (GetServerAddrResp) got[2];
        assertEquals(0, resp.mResult);
        assertEquals("ras.remote-download.example", resp.mHost);
        assertEquals(8090, resp.mPort);

        // Cleared so the next waitReply waits for the remote-control reply instead of returning at
        // once on the address reply.
        got[0] = null;
        RemoteDownloadFac.getInstance().sendRemoteCtrlReq();
        waitReply();
        assertEquals(200, got[0]);
        assertEquals(RemoteDownloadProtocol.REMOTE_CTRL_RESP, got[1]);
        RemoteCtrlResp ctrl = (RemoteCtrlResp) got[2];
        assertEquals(0, ctrl.mResult);
        assertEquals("ok", ctrl.mMessage);
        assertFalse(ctrl.sessionid.isEmpty());
    }

    @Test
    public void portalRefusesRemoteCtrlOfAPeerItGaveNoServer() throws Exception {
        // a Chinese machine name: its UTF-8 bytes, not its chars, size the packet
        RemoteCtrlReq req = new RemoteCtrlReq((short) 50, "NEVERASKEDPEER01", "客厅电视", "", new String[] {"/mnt/sdcard/下载/"}, 0, (short) 0, "");
        // The packet goes straight to the remote_ctrl URL without going through RemoteDownloadFac,
        // so no server address was ever fetched for this peer; the refusal is mResult 1 while the
        // HTTP code stays 200.
        new RemoteDownloadClient(RemoteDownloadProtocol.buildRemoteCtrlReq(req), "http://portal.remote-download.example/1/remote_ctrl/long?dt=1", listener).execute();
        waitReply();
        assertEquals(200, got[0]);
        assertEquals(RemoteDownloadProtocol.REMOTE_CTRL_RESP, got[1]);
        assertEquals(1, ((RemoteCtrlResp) got[2]).mResult);
    }

    @Test
    public void packetThePortalCannotReadGivesTheHttpCode() {
        // Three arbitrary bytes: the portal answers 400, and the client hands on that code with
        // command type -1 and no response object.
        new RemoteDownloadClient(new byte[] {1, 2, 3}, "http://portal.remote-download.example/1/get_svr_addr?dt=1", listener).execute();
        waitReply();
        assertEquals(400, got[0]);
        assertEquals((short) -1, got[1]);
        assertNull(got[2]);
    }

    private void waitReply() {
        AppHost.waitUntil("portal reply", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // Only the code is polled because the listener fills the other two slots before
                // it.
                return got[0] != null;
            }
        });
    }
}
