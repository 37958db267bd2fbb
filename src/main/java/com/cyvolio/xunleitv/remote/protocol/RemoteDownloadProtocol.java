/*
 * Encodes request packets and decodes reply bodies for the remote download exchange. A request is
 * a 20-byte head plus body; encryptionBuildPkg keeps its first 12 bytes in clear and encrypts the
 * rest with a key taken from bytes 0–7, and decryptionRecPkg reverses this for replies before the
 * read methods parse the body. Integers use ByteBuffer's default big-endian order, and strings go
 * out as a 4-byte length followed by their bytes.
 */
package com.cyvolio.xunleitv.remote.protocol;

import com.cyvolio.xunleitv.remote.protocol.entity.GetServerAddrReq;
import com.cyvolio.xunleitv.remote.protocol.entity.GetServerAddrResp;
import com.cyvolio.xunleitv.remote.protocol.entity.RemoteCtrlReq;
import com.cyvolio.xunleitv.remote.protocol.entity.RemoteCtrlResp;
import com.cyvolio.xunleitv.util.Util;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class RemoteDownloadProtocol {
	private static final String TAG = "RemoteDownloadProtocol";
	/**
	 * Head layout: protocol version at 0–3, sequence at 4–7, length at 8–11, TV version at 12–15,
	 * compress flag at 16–17, command at 18–19.
	 */
	public static final int REMOTE_PROTOCOL_HEAD_LENGTH = 20;

	public static final short GET_SERVER_ADDR_REQ = 0;
	public static final short REMOTE_CONTROCOL_REQ = 0x0001;
	/**
	 * Each response code is its request code with bit 0x80 set: 0x0000 gives 0x0080 and 0x0001
	 * gives 0x0081.
	 */
	public static final short GET_SERVER_ADDR_RESP = 0x0080;
	public static final short REMOTE_CTRL_RESP = 0x0081;

	public static final int TV_VERSION = 1011001;
	// 协议版本
	public static final int PROTOCOL_VERSION = 101;
	//数据压缩标志
	public static final short COMPRESS_FLAG = 0;

	/**
	 * 服务器命令字
	 */
	public static final short BT_TASK_NEW_REQ = 0x0003;
	public static final short TASK_NEW_REQ = 0x0002;
	public static final short TASK_START_REQ = 0x0004;
	public static final short TASK_PAUSE_REQ = 0x0005;
	public static final short TASK_DELETE_REQ = 0x0006;
	public static final short TASK_LIST_REQ = 0x0007;
	public static final short TASK_PROGRESS_REQ = 0x0008;

	/**
	 * 请求查询得到服务器IP 端口地址
	 * 
	 * @param req
	 * @return
	 */
	public static byte[] buildGetServerAddrReq(GetServerAddrReq req) {

		// getBodyLength must count every byte written from offset 20, including the leading
		// body-length int; if it is too small, put throws BufferOverflowException, which the catch
		// below turns into null.
		byte[] reqBytes = new byte[req.getBodyLength() + REMOTE_PROTOCOL_HEAD_LENGTH];
		byte[] reqEncryptionBytes = null;
		ByteBuffer byteBuf = ByteBuffer.wrap(reqBytes);
		try {
			byteBuf.putInt(PROTOCOL_VERSION);
			byteBuf.putInt(req.getSequence());
			// The length field counts everything after offset 12: for a 30-byte body the packet is
			// 50 bytes and this field is 38.
			byteBuf.putInt(req.getBodyLength() + 4 + 2 + 2);
			byteBuf.putInt(TV_VERSION);
			byteBuf.putShort(COMPRESS_FLAG);
			byteBuf.putShort(GET_SERVER_ADDR_REQ);
			byteBuf.putInt(req.getBodyLength());
			byte[] peeridBytes = req.getPeerid().getBytes();
			byteBuf.putInt(peeridBytes.length);
			byteBuf.put(peeridBytes);
			// The whole array is encrypted, so any bytes getBodyLength reserved but never written
			// go out as zeros.
			reqEncryptionBytes = encryptionBuildPkg(byteBuf.array());
		} catch (Exception ex) {
			ex.printStackTrace();
			byteBuf.clear();
			return null;
		}

		byteBuf.clear();
		return reqEncryptionBytes;
	}

	/**
	 * 处理获取服务器请求数据
	 * 
	 * @param infoBytes
	 *            数据报
	 * @return
	 */
	public static GetServerAddrResp readGetServerAddrResp(byte[] infoBytes) {
		GetServerAddrResp resp = new GetServerAddrResp();
		ByteBuffer byteBuf = ByteBuffer.wrap(infoBytes);
		// 跳过body里面返回的错误码
		byteBuf.getInt();
		// The host and port are read whatever the result value is; a short body throws
		// BufferUnderflowException to the caller.
		int result = byteBuf.getInt();

		resp.mResult = result;
		int hostLength = byteBuf.getInt();
		byte[] hostBytes = new byte[hostLength];
		byteBuf.get(hostBytes);
		String host = new String(hostBytes);

		resp.mHost = host;
		// The port is read as a signed short, so a value above 32767 appears negative in mPort.
		short port = byteBuf.getShort();
		resp.mPort = port;
		return resp;
	}

	public static byte[] buildRemoteCtrlReq(RemoteCtrlReq req) throws UnsupportedEncodingException {
		int bodyLength = req.getBodyLength();
		// Same sizing rule as buildGetServerAddrReq, but with no catch: a BufferOverflowException
		// propagates past sendRemoteCtrlReq, which only catches UnsupportedEncodingException.
		byte[] reqBytes = new byte[bodyLength + REMOTE_PROTOCOL_HEAD_LENGTH];
		ByteBuffer byteBuf = ByteBuffer.wrap(reqBytes);

		byteBuf.putInt(PROTOCOL_VERSION);
		byteBuf.putInt(req.getSequence());
		byteBuf.putInt(bodyLength + 4 + 2 + 2);
		byteBuf.putInt(TV_VERSION);
		byteBuf.putShort(COMPRESS_FLAG);
		byteBuf.putShort(REMOTE_CONTROCOL_REQ);
		byteBuf.putInt(bodyLength);
		byteBuf.putShort(req.platform);
		byte[] peeridBytes = req.getPeerid().getBytes();
		byteBuf.putInt(peeridBytes.length);
		byteBuf.put(peeridBytes);
		byte[] machineNameByte = req.machine_name.getBytes("UTF-8");
		byteBuf.putInt(machineNameByte.length);
		byteBuf.put(machineNameByte);
		byte[] dsessinonidBytes = req.dsessionid.getBytes("UTF-8");
		byteBuf.putInt(dsessinonidBytes.length);
		byteBuf.put(dsessinonidBytes);
		// The path count comes first, then each path as its own length and bytes.
		byteBuf.putInt(req.path_list.length);
		for (String string : req.path_list) {
			byte[] pathBytes = string.getBytes("UTF-8");
			byteBuf.putInt(pathBytes.length);
			byteBuf.put(pathBytes);
		}
		byteBuf.putInt(req.local_ip);
		byteBuf.putShort(req.vod_port);
		byte[] firmwareBytes = req.firmware_version.getBytes("UTF-8");
		byteBuf.putInt(firmwareBytes.length);
		byteBuf.put(firmwareBytes);

		return encryptionBuildPkg(byteBuf.array());
	}

	/**
	 * 读取远程控制的数据返回
	 * 
	 * @param resultBody
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public static RemoteCtrlResp readRemoteCtrlResp(byte[] resultBody) throws UnsupportedEncodingException {
		RemoteCtrlResp remoteResp = new RemoteCtrlResp();
		// the client has decrypted the packet and passes the body after its 8-byte head
		ByteBuffer byteBuff = ByteBuffer.wrap(resultBody);
		byteBuff.getInt();
		int result = byteBuff.getInt();
		remoteResp.mResult = result;
		// For any non-zero result only mResult is set and every other field keeps its default.
		if (result == 0) {
			int messageLength = byteBuff.getInt();
			byte[] messageByte = new byte[messageLength];
			byteBuff.get(messageByte);
			String message = new String(messageByte, "UTF-8");
			remoteResp.mMessage = message;
			// The 8-byte key is stored as signed decimal text, so a value with the top bit set
			// appears with a minus sign.
			remoteResp.key = String.valueOf(byteBuff.getLong());
			long userid = byteBuff.getLong();
			remoteResp.userid = userid;
			int usernamelength = byteBuff.getInt();
			byte[] userNameByte = new byte[usernamelength];
			byteBuff.get(userNameByte);
			String userName = new String(userNameByte, "UTF-8");
			remoteResp.username = userName;
			int property = byteBuff.getInt();
			remoteResp.property = property;
			int sessionidlength = byteBuff.getInt();
			byte[] sessionidByte = new byte[sessionidlength];
			byteBuff.get(sessionidByte);
			String sessionid = new String(sessionidByte, "UTF-8");
			remoteResp.sessionid = sessionid;
		}

		return remoteResp;
	}

	public static byte[] encryptionBuildPkg(byte[] infoBytes) {
		// The key is Util.md5 of the text of bytes 0–7, protocol version and sequence, which
		// travel in clear so the other side can derive it too.
		String md5Str = Util.md5(new String(infoBytes, 0, 8));
		// one char a byte, so bytes >= 0x80 (lengths, ip, port) survive as text
		String bodyContent = new String(infoBytes, 12, infoBytes.length - 12, Charset.forName("ISO-8859-1"));
		byte[] encryptionBytes = Util.encrypt(bodyContent, md5Str);
		byte[] newBytes = new byte[encryptionBytes.length + 12];
		ByteBuffer byteBuf = ByteBuffer.wrap(newBytes);
		// Copying the 12-byte head moves the position to 12; the absolute putInt then overwrites
		// the length at offset 8 with the encrypted size without moving it, so for 48 encrypted
		// bytes the packet is 60 long with 48 at offset 8.
		byteBuf.put(infoBytes, 0, 12);
		byteBuf.putInt(8, encryptionBytes.length);
		byteBuf.put(encryptionBytes, 0, encryptionBytes.length);

		return byteBuf.array();
	}

	public static byte[] decryptionRecPkg(byte[] infoBytes) {
		// The key is derived exactly as in encryptionBuildPkg, so a reply must carry in its first
		// 8 bytes the values used to encrypt it.
		String md5Str = Util.md5(new String(infoBytes, 0, 8));
		// The length field at offset 8 is not consulted; every byte from offset 12 to the end is
		// decrypted.
		String bodyContent = new String(infoBytes, 12, infoBytes.length - 12);
		byte[] encryptionBytes = Util.decrypt(bodyContent, md5Str);
		return encryptionBytes;
	}
}
