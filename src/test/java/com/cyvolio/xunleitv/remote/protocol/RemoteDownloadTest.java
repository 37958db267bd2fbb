package com.cyvolio.xunleitv.remote.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cyvolio.xunleitv.AppHost;
import com.cyvolio.xunleitv.remote.protocol.entity.GetServerAddrResp;
import com.cyvolio.xunleitv.remote.protocol.entity.RemoteResp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

/** A caller asks the portal for the remote-download server and its listener gets the address. */
@RunWith(RobolectricTestRunner.class)
public class RemoteDownloadTest {
    private final Object[] got = new Object[3];

    private final RemoteDownloadClient.OnResponseListener listener = new RemoteDownloadClient.OnResponseListener() {
        @Override
        public void onSuccess(int resultCode, short commandType, RemoteResp response) {
            got[1] = commandType;
            got[2] = response;
            got[0] = resultCode;
        }
    };

    @Before
    public void setUp() {
        AppHost.startServers();
        AppHost.startApp();
    }

    @Test
    public void listenerGetsServerAddress() {
        RemoteDownloadFac.getInstance().addResponseListener(listener);
        RemoteDownloadFac.getInstance().sendGetServerAddrReq();
        waitReply();
        assertEquals(200, got[0]);
        assertEquals(RemoteDownloadProtocol.GET_SERVER_ADDR_RESP, got[1]);
        GetServerAddrResp resp = (GetServerAddrResp) got[2];
        assertEquals(0, resp.mResult);
        assertEquals("ras.remote-download.example", resp.mHost);
        assertEquals(8090, resp.mPort);
    }

    @Test
    public void packetThePortalCannotReadGivesTheHttpCode() {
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
                return got[0] != null;
            }
        });
    }
}
