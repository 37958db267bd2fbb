/*
 * Sends one already-encoded request body over HTTP on a background thread and turns the reply into
 * a RemoteResp for a listener. execute checks the URL and starts a RequestThread. run posts
 * mBodyContent, buffers the whole 200 reply and passes it to handleRecData, which decrypts it
 * through RemoteDownloadProtocol, reads the command type and lets handleCommandAndData pick the
 * parser. Every outcome except a malformed URL ends in exactly one onSuccess call, made on the
 * request thread rather than the caller's.
 */
package com.cyvolio.xunleitv.remote.protocol;

import com.cyvolio.common.log.XLLog;
import com.cyvolio.xunleitv.remote.protocol.entity.GetServerAddrResp;
import com.cyvolio.xunleitv.remote.protocol.entity.RemoteCtrlResp;
import com.cyvolio.xunleitv.remote.protocol.entity.RemoteResp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class RemoteDownloadClient {
	private static final String TAG = "RemoteDownloadClient";
	private String mRequestUrl;
	private byte[] mBodyContent;
	/**
	 * GET or POST
	 */
	private String mRequestMethod = "";
	private static final String REQUEST_METHOD_POST = "POST";
	private static final String REQUEST_METHOD_GET = "GET";
	/**
	 * 回调监听器,get 或 post请求的返回数据,在这里处理后，返回给用户
	 */
	private OnResponseListener mResponseListener = null;
	/**
	 * 请求线程
	 */
	private RequestThread mRequestThread = null;

	/**
	 * The only constructor fixes the method to POST, so run always takes the POST branch that
	 * writes the body.
	 */
	public RemoteDownloadClient(byte[] bodyContent, String Url, OnResponseListener listener) {
		this.mRequestUrl = Url;
		this.mBodyContent = bodyContent;
		this.mResponseListener = listener;
		this.mRequestMethod = REQUEST_METHOD_POST;
		XLLog.log(TAG, "mRequestUrl = " + this.mRequestUrl + "==mBodyContent= "+mBodyContent);
	}

	/**
	 * 
	 * @return int值可以用于表示execute的状态码： 0代表正确 -1代表参数不正确 -2代表请求次序不正确
	 */
	public int execute() {
		int code = -1;
		if (mRequestUrl.equals("")) {
			return code;
		}
		if (mRequestMethod.equals(REQUEST_METHOD_POST) && mBodyContent.length < 0) {
			return code;
		}
		// A client runs one request at a time: while its previous thread is alive execute returns
		// -2 and queues nothing; once that thread has finished, execute sends the same body again
		// on a new thread.
		if (mRequestThread != null && mRequestThread.isAlive()) {
			// 当前线程不允许多次执行
			code = -2;
		} else {
			mRequestThread = new RequestThread();
			mRequestThread.start();
			code = 0;
		}
		return code;
	}

	private class RequestThread extends Thread {
		public void run() {
			try {
				URL url = new URL(mRequestUrl);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				// Both timeouts are 10 seconds; a timeout surfaces as an exception and is reported
				// through the generic catch as onSuccess(-1, -1, null).
				conn.setConnectTimeout(10000); // 设置连接超时为10秒
				conn.setReadTimeout(10000);
				conn.setDoInput(true); // 是否输入
				conn.setUseCaches(false);
				if (REQUEST_METHOD_GET.equals(mRequestMethod)) {
					conn.setRequestMethod(REQUEST_METHOD_GET);
				} else {
					conn.setRequestMethod(REQUEST_METHOD_POST);
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-type", "binary/octet-stream");
					conn.setRequestProperty("Charset", "UTF-8");
					conn.setRequestProperty("User-Agent", "Mozilla/4.0");
					conn.setRequestProperty("Keep-alive", "true");
					OutputStream os = conn.getOutputStream();
					os.write(mBodyContent, 0, mBodyContent.length);
					os.flush();
					os.close();
					XLLog.log(TAG, "post method end");
				}

				// getResponseCode completes the exchange and blocks until the status arrives; any
				// status other than 200 is passed on unchanged with command -1 and a null
				// response.
				int resultCode = conn.getResponseCode();
				if (resultCode == HttpURLConnection.HTTP_OK) {
					InputStream inputStream = conn.getInputStream();
					ByteArrayOutputStream bodyOut = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					// read returns -1 at end of stream, which ends the loop; the whole reply is
					// held in memory before parsing.
					for (int n; (n = inputStream.read(buf)) > 0;) {
						bodyOut.write(buf, 0, n);
					}
					byte[] bodyContent = bodyOut.toByteArray();
					XLLog.log(TAG, "bodyContent length = " + bodyContent.length);

					// commandType stays -1 only when handleRecData returns null, that is for a
					// command it does not recognise; parse errors throw instead and reach the
					// generic catch.
					short commandType = -1;
					RemoteResp resp = handleRecData(bodyContent);
					if (resp != null) {
						commandType = resp.mCommandType;
					}
					mResponseListener.onSuccess(resultCode, commandType, resp);
				} else {
					// 返回新状态码
					mResponseListener.onSuccess(resultCode, (short) -1, null);
				}

			} catch (MalformedURLException e) {
				// A malformed URL is only printed, so the listener gets no callback for this
				// request.
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
				// Covers I/O failures and runtime exceptions from parsing, such as
				// BufferUnderflowException on a truncated reply, all reported with resultCode -1.
				mResponseListener.onSuccess(-1, (short) -1, null);
			}
		}
	};

	/**
	 * Called for failures too: resultCode is the HTTP status, or -1 when an exception stopped the
	 * request.
	 */
	public interface OnResponseListener {
		public void onSuccess(int resultCode, short commandType, RemoteResp response);
	}

	/**
	 * 处理返回数据
	 * 
	 * @param bodyDatas
	 *            返回数据
	 * @return
	 */
	private RemoteResp handleRecData(byte[] bodyDatas) throws UnsupportedEncodingException {
		ByteBuffer byteBuf = ByteBuffer.wrap(bodyDatas);
		// Offset 8 holds the length field of the 12-byte clear head, the same slot
		// encryptionBuildPkg fills on the sending side.
		int bodyLength = byteBuf.getInt(8);
		byte[] aesBody = new byte[bodyLength];
		byteBuf.get(aesBody);
		// The whole array, head included, is passed on, because decryptionRecPkg derives its key
		// from bytes 0–7 and decrypts from offset 12.
		byte[] decryptedBytes = RemoteDownloadProtocol.decryptionRecPkg(byteBuf.array());
		byteBuf.clear();
		byteBuf = ByteBuffer.wrap(decryptedBytes);
		// In the decrypted bytes the version fills 0–3 and the compress flag 4–5, so the command
		// short sits at offset 6.
		short commandType = byteBuf.getShort(6);
		// the body follows the 8-byte head (version, compress, command)
		RemoteResp resp = handleCommandAndData(commandType, Arrays.copyOfRange(decryptedBytes, 8, decryptedBytes.length));
		byteBuf.clear();
		return resp;

	}

	/**
	 * 处理返回数据,根据不同的命令，解析相应的协议返回数据
	 * 
	 * @param commandType
	 *            返回的命令类型
	 * @param bodyBytes
	 *            数据体内容
	 * @return
	 */
	private RemoteResp handleCommandAndData(short commandType, byte[] bodyBytes) throws UnsupportedEncodingException {
		GetServerAddrResp getServerResp = null;
		// Commands other than the two response codes fall through and return null.
		switch (commandType) {
		case RemoteDownloadProtocol.GET_SERVER_ADDR_RESP:
			getServerResp = RemoteDownloadProtocol.readGetServerAddrResp(bodyBytes);
			if (getServerResp != null) {
				XLLog.log(TAG, "getServerResp = " + getServerResp.mHost + "port==" + getServerResp.mPort);
				getServerResp.setCommandType(RemoteDownloadProtocol.GET_SERVER_ADDR_RESP);
			}
			break;
		case RemoteDownloadProtocol.REMOTE_CTRL_RESP:
			RemoteCtrlResp remoteCtrlResp = RemoteDownloadProtocol.readRemoteCtrlResp(bodyBytes);
			remoteCtrlResp.setCommandType(RemoteDownloadProtocol.REMOTE_CTRL_RESP);
			return remoteCtrlResp;
		}

		return getServerResp;
	}

}
