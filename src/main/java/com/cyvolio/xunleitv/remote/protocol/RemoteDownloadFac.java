/*
 * Process-wide entry point that builds the two request packets, sends each through a fresh
 * RemoteDownloadClient and relays client callbacks to the single listener set through
 * addResponseListener. The portal URLs are formatted once in the private constructor with dt=1.
 * Callers take the shared instance from getInstance; the listener may be set before or after
 * sending, because the relay reads mListener only when a reply arrives.
 */
package com.cyvolio.xunleitv.remote.protocol;

import com.cyvolio.common.config.DevConfig;
import com.cyvolio.common.env.Env;
import com.cyvolio.common.log.XLLog;
import com.cyvolio.downloadprovider.businessutil.DownloadConfig;
import com.cyvolio.xunleitv.remote.protocol.entity.GetServerAddrReq;
import com.cyvolio.xunleitv.remote.protocol.entity.RemoteCtrlReq;
import com.cyvolio.xunleitv.remote.protocol.entity.RemoteResp;
import com.cyvolio.xunleitv.util.Util;

import java.io.UnsupportedEncodingException;

public class RemoteDownloadFac {
	private static final String TAG = "RemoteDownloadFac";
	private static RemoteDownloadFac mInstance = null;
	private RemoteDownloadClient.OnResponseListener mListener = null;
	private static final String PROTAL_HOST = "http://portal.remote-download.example";
	private static final String GET_SERVER_ADDR_REQ_URI = "/1/get_svr_addr?dt=%d";
	private static final String REMOTE_CTRL_REQ_URI = "/1/remote_ctrl/long?dt=%d";
	private static final String SEND_DATA_TO_SERVER = "/1/remote_ctrl/normal?sessionid=%s&dt=%d";
	private String mGetServerAddrReqURL = "";
	private String mSendRemoteCtrlReq = "";
	private String mSendDataToServer = "";

	private RemoteDownloadFac() {
		mGetServerAddrReqURL = String.format(PROTAL_HOST + GET_SERVER_ADDR_REQ_URI, 1);
		mSendRemoteCtrlReq = String.format(PROTAL_HOST + REMOTE_CTRL_REQ_URI, 1);
		mSendDataToServer = PROTAL_HOST + SEND_DATA_TO_SERVER;
	}

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public synchronized static RemoteDownloadFac getInstance() {
		if (mInstance == null) {
			mInstance = new RemoteDownloadFac();
		}
		return mInstance;
	}

	/**
	 * Replaces any earlier listener; passing null silences all later callbacks.
	 */
	public void addResponseListener(RemoteDownloadClient.OnResponseListener listener) {
		mListener = listener;
	}

	public void sendGetServerAddrReq() {
		String peerid = DevConfig.getPeerId();
		GetServerAddrReq req = new GetServerAddrReq(peerid);
		byte[] bodyContent = RemoteDownloadProtocol.buildGetServerAddrReq(req);
		XLLog.log(TAG, "bodyContent = "+bodyContent);
		// A null or empty packet shows a toast and sends nothing.
		if (bodyContent != null && bodyContent.length > 0) {
			// A new client for each call means execute never returns -2 here, and several requests
			// can be in flight at once.
			RemoteDownloadClient client = new RemoteDownloadClient(bodyContent, mGetServerAddrReqURL, mResponseListener);
			client.execute();
		} else {
			Util.showToast(Env.getContext(), "参数错误", true);
		}
	}

	public void sendRemoteCtrlReq() {
		String[] paths = new String[] { DownloadConfig.getRealDownloadPath(Env.getContext()) };
		// platform 50 (PLATFORM_MOBILE); dsessionid, local ip, vod port and firmware may be left empty
		RemoteCtrlReq req = new RemoteCtrlReq((short) 50, DevConfig.getPeerId(), DevConfig.getBrand(), "", paths, 0, (short) 0, "");
		byte[] bodyContent = null;
		try {
			bodyContent = RemoteDownloadProtocol.buildRemoteCtrlReq(req);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (bodyContent != null && bodyContent.length > 0) {
			RemoteDownloadClient client = new RemoteDownloadClient(bodyContent, mSendRemoteCtrlReq, mResponseListener);
			client.execute();
		} else {
			Util.showToast(Env.getContext(), "参数错误", true);
		}
	}

	/**
	 * Field initializers run while the instance is constructed, so this relay exists before any
	 * send; it runs on the client's request thread.
	 */
	private RemoteDownloadClient.OnResponseListener mResponseListener = new RemoteDownloadClient.OnResponseListener() {

		@Override
		public void onSuccess(int resultCode, short commandType, RemoteResp response) {
			if (mListener != null) {
				mListener.onSuccess(resultCode, commandType, response);
			}
		}
	};
}
