/*
 * A singleton that connects the device to a push service and plays videos pushed to it. run()
 * sends two asynchronous requests, one for a device verify code and one for the MQTT host;
 * whichever response comes second starts and binds PushService. Once connected, the service gets
 * mCallback and is started with host, code and peer id. Each incoming message is parsed from JSON
 * into a Push_Message and handed to mCallbackHandler, which shows a dialog and then starts VOD
 * playback. getInstance with a context and addCallbackHandler must come first, and stopServer
 * unbinds and stops the service.
 */
package com.cyvolio.xunleitv.cloudpush;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.cyvolio.common.config.DevConfig;
import com.cyvolio.common.log.XLLog;
import com.cyvolio.xunleitv.cloudpush.base.IPushService;
import com.cyvolio.xunleitv.cloudpush.base.PushService;
import com.cyvolio.xunleitv.cloudpush.base.PushServiceCallback;
import com.cyvolio.xunleitv.cloudpush.protocol.BindPushDevice;
import com.cyvolio.xunleitv.cloudpush.protocol.QueryPushServer;
import com.cyvolio.xunleitv.vodplayer.VideoPlayerFace;
import com.cyvolio.xunleitv.vodplayer.urlpush.UrlPushInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudPushHelper {
	public static String TAG = "CloudPushHelper";
	public static CloudPushHelper mInstance = null;
	/**
	 * Static, taken from the latest getInstance call with a context; stopServer sets it to null.
	 */
	private static Context mContext = null;
	
	/**
	 * Both this and mMQTTHost are kept from the first successful response only; the null checks in
	 * the listeners ignore later values.
	 */
	private String mDevVerifyCode = null;
	private String mMQTTHost = null;
	/**
	 * While null, arriving messages are dropped; the posted runnables create dialogs, so the
	 * handler needs a Looper thread.
	 */
	private Handler mCallbackHandler = null;
	
	private IPushService mServer = null;
	/**
	 * True from startServer until stopServer; a lost connection does not reset it.
	 */
	private boolean mBound = false;
	private ServiceConnection mConn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mServer = null;
			XLLog.log(TAG, "onServiceDisconnected");
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			XLLog.log(TAG, "onServiceConnected");
			mServer = IPushService.Stub.asInterface(service);
			if (mServer != null) {
				try {
					// A RemoteException from either call skips the rest, and the connection stays
					// bound with the service not started.
					mServer.registPushServiceCallback(mCallback);
					mServer.start(CloudPushHelper.this.mMQTTHost, CloudPushHelper.this.mDevVerifyCode,
							DevConfig.getPeerId());
				} catch (RemoteException e) {
					XLLog.log(TAG, "registServerCallback err");
					e.printStackTrace();
				}
			}
		}

	};

	/**
	 * Each message's dialog is shared by its two posted runnables: the first shows it, the second,
	 * 2000 ms later, dismisses it and starts playback.
	 */
	private PushServiceCallback mCallback = new PushServiceCallback.Stub() {

		@Override
		public void OnMqttMessageArrived(String topic, String content) throws RemoteException {
			XLLog.log(TAG, "OnMqttMessageArrived");
			JSONObject obj = null;
			try {
				// Content that is not valid JSON leaves obj null, so the message is ignored.
				obj = new JSONObject(content);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (obj != null) {
				final Push_Message msg = Push_Message.parsePushMessage(obj);
				// parsePushMessage returns null when any of its three keys is missing.
				if (msg != null && mCallbackHandler != null) {
					XLLog.log(TAG, "OnMqttMessageArrived try to send to VideoPlayerManager");
					final ProgressDialog[] dialog = new ProgressDialog[1];
					mCallbackHandler.post(new Runnable() {

						@Override
						public void run() {
							XLLog.log(TAG, "VideoPlayerManager");
							dialog[0] = new ProgressDialog(CloudPushHelper.mContext);
							dialog[0].setMessage("正在加载云推视频...");
							dialog[0].show();
						}
					});
					// Posted to the same handler after the first runnable with a later time, so
					// dialog[0] has been set by the time this runs.
					mCallbackHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							XLLog.log(TAG, "VideoPlayerManager");
							dialog[0].dismiss();
							dialog[0] = null;
							UrlPushInfo info = new UrlPushInfo(msg.mMsgContent);
							VideoPlayerFace.getInstance().startVodPlayFromUrl(mContext, info);
						}
					}, 2000);

				}
			}
		}

		@Override
		public void OnMqttConnectionLost() throws RemoteException {
			XLLog.log(TAG, "OnMqttConnectionLost");
		}

		@Override
		public void OnMqttConnected() throws RemoteException {

		}

	};

	public static CloudPushHelper getInstance(Context cxt) {
		if (null == mInstance) {
			// Double-checked creation, locking on the TAG string.
			synchronized (TAG) {
				if (null == mInstance) {
					mInstance = new CloudPushHelper();
				}
			}
		}
		// A null context keeps the one from an earlier call.
		if (cxt != null) {
			mContext = cxt;
		}
		return mInstance;
	}

	private CloudPushHelper() {
	}

	public void addCallbackHandler(Handler h) {
		mCallbackHandler = h;
	}

	/**
	 * Both requests go out together; their responses may arrive in either order.
	 */
	public void run() {
		XLLog.log(TAG, "run");

		// 绑定推送设备
		bindPushDevice();
		// 获取连接地址
		queryPushServer();
	}

	private void bindPushDevice() {
		XLLog.log(TAG, "bindPushDevice");
		BindPushDevice.PushDeviceBindParam p = new BindPushDevice.PushDeviceBindParam();
		p.mProductId = 1;
		p.mDeviceName = "zxl";
		p.mVersion = "1.0";
		p.mDeviceType = "xunlei_tv";
		p.mPeerId = DevConfig.getPeerId();
		p.mImei = "abcd";

		BindPushDevice task = new BindPushDevice(p,
				new BindPushDevice.OnBindPushDeviceResponseListener() {

					@Override
					public void OnResponse(int requestID, int responseCode, BindPushDevice.PushDeviceBindRerult result) {
						// Only HTTP 200 with rtn 0 counts; any other response is dropped and
						// nothing is retried.
						if (responseCode == 200 && result != null && result.rtn == 0) {
							if (result.verifyCode != null && mDevVerifyCode == null) {
								mDevVerifyCode = result.verifyCode;
								XLLog.log(TAG, "OnResponse mDevVerifyCode：" + mDevVerifyCode);
								// If the host is still unknown, queryPushServer's listener starts
								// the service once it arrives.
								if(mMQTTHost != null){
									bindPushService();
								}
							}
						}
					}
				});

		task.execute();
	}

	private void queryPushServer() {
		QueryPushServer.QueryPushServerParam p = new QueryPushServer.QueryPushServerParam();
		p.mProductId = 1;
		p.mDeviceName = "zxl";
		p.mVersion = "1.0";
		p.mDeviceType = "xunlei_tv";
		p.mPeerId = DevConfig.getPeerId();
		p.mImei = DevConfig.getIMEI();

		QueryPushServer task = new QueryPushServer(p,
				new QueryPushServer.OnQueryPushServerResponseListener() {
					@Override
					public void OnResponse(int requestID, int responseCode, QueryPushServer.QueryPushServerRerult result) {
						if (responseCode == 200 && result != null && result.rtn == 0) {
							if (result.serverAddr != null && mMQTTHost == null) {
								mMQTTHost = result.serverAddr;
								XLLog.log(TAG, "OnResponse mMQTTHost：" + mMQTTHost);
								// If the verify code is still missing, bindPushDevice's listener
								// starts the service once it arrives.
								if (mDevVerifyCode != null) {
									bindPushService();
								}
							}
						}
					}
				});
		task.execute();
	}

	private void bindPushService() {
		XLLog.log(TAG, "bindPushService");
		startServer();
	}

	private void startServer() {
		XLLog.log(TAG, "startServer");
		// Started as well as bound, so the service keeps running after an unbind until
		// stopService.
		Intent intent = new Intent(mContext, PushService.class);
		mContext.startService(intent);
		// onServiceConnected on mConn is called later, asynchronously, once the binding is made.
		mContext.bindService(intent, mConn, Context.BIND_AUTO_CREATE);
		mBound = true;
	}

	public void stopServer() {
		XLLog.log(TAG, "stopServer");
		// Does nothing if the service was never bound; a lost connection is still unbound and the
		// service stopped.
		if (mBound) {
			mBound = false;
			mServer = null;
			mContext.unbindService(mConn);
			Intent intent = new Intent(mContext, PushService.class);
			mContext.stopService(intent);
			mContext = null;
		}
	}

	public String getDevVerifyCode() {
		return mDevVerifyCode;
	}

	public static class Push_Message {
		public String mMsgId;
		public String mMsgType;
		public String mMsgContent;

		/**
		 * Returns null for a null object or when msgId, msgType or content is missing; otherwise
		 * all three fields are set.
		 */
		public static Push_Message parsePushMessage(JSONObject obj) {
			Push_Message msg = null;
			if (obj != null) {
				msg = new Push_Message();
				try {
					msg.mMsgId = obj.getString("msgId");
					msg.mMsgType = obj.getString("msgType");
					msg.mMsgContent = obj.getString("content");
				} catch (JSONException e) {
					e.printStackTrace();
					msg = null;
				}
			}
			return msg;
		}
	}
}
