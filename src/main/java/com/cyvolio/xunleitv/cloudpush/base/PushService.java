/*
 * Runs an Android service that holds one MQTT connection to a broker and passes arrived messages
 * and connection events to remote PushServiceCallback listeners. Start and stop requests arrive
 * either as intents handled in onStart (from actionStart, actionStop and the service's own alarms)
 * or through the bound IPushService binder, and both paths write the static host, topic and client
 * id before calling startMQTT. A null mMqttClient means a fresh client must be built: failed
 * connects, lost connections and lost network clear it, and reconnectIfNecessary rebuilds it only
 * while mStarted is true. Failed connects are retried by a one-shot alarm, and a repeating
 * keep-alive alarm is armed after a lost connection and cancelled on connect.
 */
package com.cyvolio.xunleitv.cloudpush.base;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.RemoteException;

import com.cyvolio.common.log.XLLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class PushService extends Service {
	public static final String TAG = "PushService";
	private static final String ACTION_START = "MQTT_CLIENT_ID.START";
	private static final String ACTION_STOP = "MQTT_CLIENT_ID.STOP";
	private static final String ACTION_KEEPALIVE = "MQTT_CLIENT_ID.KEEPALIVE";
	private static final String ACTION_RECONNECT = "MQTT_CLIENT_ID.RECONNECT";
	/**
	 * Set true at the end of connect(), also after a failed attempt, so startMQTT acts once until
	 * stopMQTT clears it; reconnectIfNecessary also refuses to reconnect while it is false.
	 */
	private boolean mStarted = false;
	public static String MQTT_HOST = "tcp://10.10.39.3:1883";
	/**
	 * Passed to setKeepAliveInterval, which takes seconds, so 60 * 15 = 900 s between MQTT pings.
	 */
	private static short MQTT_KEEP_ALIVE = 60 * 15; // KeepAlive 15分钟
	private static short MQTT_CONNECT_TIMEOUT = 15;
	public static String REQUEST_TOPIC = "topic";
	public static String USER_NAME = "USER_NAME_PLACEHOLDER";
	public static String PASS_WORD = "PASSWORD_PLACEHOLDER";
	public static String MQTT_CLIENT_ID = "XLTV";
	/**
	 * 1000 * 60 * 28 = 1,680,000 ms, longer than the 900 s MQTT keep-alive; the alarm only matters
	 * while the connection is down.
	 */
	private static final long KEEP_ALIVE_INTERVAL = 1000 * 60 * 28; // KeepAlive 保活闹钟间隔，28 分钟
	private static final long INITIAL_RETRY_INTERVAL = 1000 * 10; // 连接mq失败后 10s 重试
	public static final String PREF_RETRY = "retryInterval";
	/**
	 * Guarded by its own monitor on add and remove, so a callback registered twice is kept once.
	 */
	private List<PushServiceCallback> mCallbacks = new ArrayList<PushServiceCallback>();
	private MqttClient mMqttClient;
	private ConnectivityManager mConnMan; // 网络连接管理器
	private ConnectionLog mLog; // 日志对象
	private long mStartTime; // 最近一次连接的时间

	/**
	 * Built by initMqtt together with the client and reused by every connect() on that client.
	 */
	private MqttConnectOptions mConnectOptions;

	public static final String HOST = "MQTT_HOST"; // 配置参数
	public static final String CLIENTID = "MQTT_CLIENT_ID"; // 配置参数
	public static final String TOPIC = "REQUEST_TOPIC"; // 配置参数
	// 自定义Notif
	public static String NOTIF_TITLE = MQTT_CLIENT_ID;
	/**
	 * The start and stop entry points for bound clients; start overwrites the static connection
	 * settings even if already started, and the new values take effect the next time initMqtt
	 * builds a client.
	 */
	private final IPushService.Stub mBinder = new IPushService.Stub() {

		@Override
		public int start(String host, String topic, String peerid) throws RemoteException {
			XLLog.log(TAG, "start");
			MQTT_HOST = host;
			REQUEST_TOPIC = topic;
			MQTT_CLIENT_ID = peerid;
			startMQTT();
			return 0;
		}

		@Override
		public int stop() throws RemoteException {
			stopMQTT();
			// stopMQTT has already cleared mStarted, so the onDestroy that follows stopSelf does
			// not disconnect a second time.
			stopSelf();
			return 0;
		}

		@Override
		public void registPushServiceCallback(PushServiceCallback cb) throws RemoteException {
			XLLog.log(TAG, "registPushServiceCallback");
			synchronized (mCallbacks) {
				if (!mCallbacks.contains(cb)) {
					mCallbacks.add(cb);
				}
			}
		}

		@Override
		public void unRegistPushServiceCallback(PushServiceCallback cb) throws RemoteException {
			XLLog.log(TAG, "unRegistPushServiceCallback");
			synchronized (mCallbacks) {
				if (mCallbacks.contains(cb)) {
					mCallbacks.remove(cb);
				}
			}
		}
	};

	// MQTT 回调
	private MqttCallback mMqttCallback = new MqttCallback() {
		@Override
		public void messageArrived(String topicName, MqttMessage message) throws Exception {
			XLLog.log(TAG, "messageArrived:");
			// 消息内容转成字符串
			String msg = new String(message.getPayload());
			// A RemoteException from one listener is printed and the loop goes on to the rest.
			if (!mCallbacks.isEmpty()) {
				for (PushServiceCallback cb : mCallbacks) {
					try {
						cb.OnMqttMessageArrived(topicName, msg);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		public void deliveryComplete(IMqttDeliveryToken token) {
			XLLog.log(TAG, "deliveryComplete");
		}

		@Override
		public void connectionLost(Throwable cause) {
			XLLog.log(TAG, "connectionLost");
			stopKeepAlives();
			// Clearing the field is what lets reconnectIfNecessary build a new client instead of
			// reusing the dead one.
			mMqttClient = null;
			if (!mCallbacks.isEmpty()) {
				for (PushServiceCallback cb : mCallbacks) {
					try {
						cb.OnMqttConnectionLost();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
			// Reconnects at once on the callback's thread; when offline, the connectivity receiver
			// reconnects once the network returns.
			if (isNetworkAvailable()) {
				reconnectIfNecessary();
			}
			// 重新设置 Keep Alive 保活闹钟
			startKeepAlives();
		}
	};

	// Static method to start the service
	public static void actionStart(Context ctx, String serverAddr, String verifyCode, String peerId) {
		// The extras are keyed by HOST, TOPIC and CLIENTID and read back under the same keys in
		// onStart.
		Intent i = new Intent(ctx, PushService.class);
		i.setAction(ACTION_START);
		i.putExtra(HOST, serverAddr);
		i.putExtra(TOPIC, verifyCode);
		i.putExtra(CLIENTID, peerId);
		ctx.startService(i);
	}

	// Static method to stop the service
	public static void actionStop(Context ctx) {
		XLLog.log(TAG, "actionStop");
		Intent i = new Intent(ctx, PushService.class);
		// Sent with startService rather than stopService so onStart can run stopMQTT before
		// stopSelf.
		i.setAction(ACTION_STOP);
		ctx.startService(i);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		XLLog.log(TAG, "onCreate");
		try {
			// If the log cannot be opened mLog stays null, and both log() and onDestroy check for
			// that.
			mLog = new ConnectionLog();
			XLLog.log(TAG, "Opened log at " + mLog.getPath());
		} catch (IOException e) {
			XLLog.log(TAG, "Failed to open log" + e.toString());
		}
		// Get the connectivity manager
		mConnMan = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

		mStartTime = System.currentTimeMillis();
	}

	// Called in response to a call to stopService() or stopSelf()
	@Override
	public void onDestroy() {
		XLLog.log(TAG, "onDestroy");
		// Disconnects only if a start actually happened; otherwise there is no receiver to
		// unregister.
		if (mStarted) {
			stopMQTT();
		}
		try {
			if (mLog != null)
				mLog.close();
		} catch (IOException ex) {
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		XLLog.log(TAG, "onStart intent=" + intent);// 收到startService()
		// A null intent yields a null action, which matches no branch, so nothing happens.
		String action = intent == null ? null : intent.getAction();
		if (ACTION_START.equals(action)) {
			// Missing extras come back as null and replace the previous settings.
			MQTT_HOST = intent.getStringExtra(HOST);
			REQUEST_TOPIC = intent.getStringExtra(TOPIC);
			MQTT_CLIENT_ID = intent.getStringExtra(CLIENTID);
			startMQTT();
		} else if (ACTION_STOP.equals(action)) {
			stopMQTT();
			stopSelf();
		} else if (ACTION_KEEPALIVE.equals(action) || ACTION_RECONNECT.equals(action)) {
			// a client that is no longer connected is dropped so that it is built and connected anew;
			// read once, as connectionLost() on the client's own thread may clear the field meanwhile
			MqttClient client = mMqttClient;
			if (client != null && !client.isConnected()) {
				mMqttClient = null;
			}
			reconnectIfNecessary();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		XLLog.log(TAG, "onBind");
		return mBinder;
	}

	// log helper function
	private void log(String message) {
		log(message, null);
	}

	/**
	 * The exception text goes only to XLLog; the connection log gets just the message.
	 */
	private void log(String message, Throwable e) {
		if (e != null) {
			XLLog.log(TAG, message + e.toString());
		} else {
			XLLog.log(TAG, message);
		}
		if (mLog != null) {
			try {
				mLog.println(message);
			} catch (IOException ex) {
			}
		}
	}

	private void setStarted(boolean started) {
		mStarted = started;
	}

	/**
	 * All of startMQTT, stopMQTT, connect and reconnectIfNecessary lock on the service instance,
	 * so only one connect or disconnect runs at a time.
	 */
	private synchronized void startMQTT() {
		XLLog.log(TAG, "startMQT");
		if (mStarted) {
			XLLog.log(TAG, "startMQTT err mStarted == true");
			return;
		}
		connect();
		// Registered only on a real start because of the mStarted guard, and unregistered in
		// stopMQTT.
		registerReceiver(mConnectivityChanged, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));// 注册网络切换广播
	}

	private synchronized void stopMQTT() {
		XLLog.log(TAG, "stopMQTT");
		if (!mStarted) {
			XLLog.log(TAG, "stopMQTT err mStarted == false");
			return;
		}
		// Cleared first so a reconnect alarm or receiver thread waiting on the lock finds the
		// service stopped and does not reconnect.
		setStarted(false);
		unregisterReceiver(mConnectivityChanged); // 注销网络切换广播
		cancelReconnect();// 删除重连闹钟
		// Server is no longer running
		if (mMqttClient != null) {
			try {
				mMqttClient.disconnect(); // 断开mq连接
			} catch (MqttException e) {
				e.printStackTrace();
			}
			mMqttClient = null;
		}
	}

	// -------------------------------------------------------------------------------------------------------------------------------
	// MQTT
	// -------------------------------------------------------------------------------------------------------------------------------
	private void initMqtt() {
		XLLog.log(TAG, "initMqtt");

		try {
			// 使用内存持久化 MemoryPersistence
			mMqttClient = new MqttClient(MQTT_HOST, MQTT_CLIENT_ID, new MemoryPersistence());
			mConnectOptions = new MqttConnectOptions();
			mConnectOptions.setCleanSession(true);// 从不持久化，退出清理
			mConnectOptions.setUserName(USER_NAME);
			mConnectOptions.setPassword(PASS_WORD.toCharArray());
			mConnectOptions.setConnectionTimeout(MQTT_CONNECT_TIMEOUT);
			mConnectOptions.setKeepAliveInterval(MQTT_KEEP_ALIVE);
			mMqttClient.setCallback(mMqttCallback);
		} catch (Exception e) {// 生成默认MQTT对象异常
			e.printStackTrace();
			XLLog.log(TAG, "initMqtt err.");
		}
	}

	/**
	 * The connection is up, so the keep-alive alarm is cancelled before listeners are told.
	 */
	private void OnMqttConnected() {
		XLLog.log(TAG, "OnMqttConnected");
		stopKeepAlives();
		if (!mCallbacks.isEmpty()) {
			for (PushServiceCallback cb : mCallbacks) {
				try {
					cb.OnMqttConnected();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * MqttClient.connect blocks until the broker answers or the 15 s timeout passes, so callers
	 * off the main thread are preferred.
	 */
	private synchronized void connect() {
		XLLog.log(TAG, "connect");
		// 客户端不存在时先初始化
		if (mMqttClient == null) {
			initMqtt();
		}

		MqttClient client = mMqttClient; // connectionLost() on the client's own thread may clear the field meanwhile
		try {
			XLLog.log(TAG, "MQTT_HOST:" + MQTT_HOST);
			XLLog.log(TAG, "MQTT_CLIENT_ID:" + MQTT_CLIENT_ID);
			XLLog.log(TAG, "REQUEST_TOPIC:" + REQUEST_TOPIC);
			client.connect(mConnectOptions);// 连接MQTT
			// QoS 1 gives at-least-once delivery, so listeners may see the same message twice.
			client.subscribe(REQUEST_TOPIC, 1);// 主题topic 监听
			mStartTime = System.currentTimeMillis();

			OnMqttConnected();
		} catch (MqttException e) {
			XLLog.log(TAG, "MqttException: " + (e.getMessage() != null ? e.getMessage() : "NULL"));
			// If connect succeeded but subscribe failed, the connected client is kept; only a
			// client that never connected is dropped.
			if (!client.isConnected()) {
				mMqttClient = null; // the next reconnect builds and connects a new client
			}
			// Offline, no retry alarm is set, and the connectivity receiver takes over once the
			// network comes back.
			if (isNetworkAvailable()) { // 网络有效
				scheduleReconnect(mStartTime); // 安排重连
			}
		}
		setStarted(true);
	}

	// -------------------------------------------------------------------------------------------------------------------------------
	// 保活闹钟
	// -------------------------------------------------------------------------------------------------------------------------------
	// Schedule application level keep-alives using the AlarmManager
	private void startKeepAlives() {
		XLLog.log(TAG, "startKeepAlives");
		Intent i = new Intent();

		i.setClass(this, PushService.class); // 发出意图设置，这个类，这个服务
		i.setAction(ACTION_KEEPALIVE); // 保活闹钟

		// Request code 0 with this class and action forms the same PendingIntent each time, which
		// is how stopKeepAlives finds it to cancel.
		PendingIntent pi = PendingIntent.getService(this, 0, i, 0); // 启动本服务的 PendingIntent
		AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE); // 系统的闹钟管理器
		// RTC_WAKEUP wakes the device; the first fire is 28 minutes from now, then every 28
		// minutes.
		alarmMgr.setRepeating( // 设置重复的闹钟
				AlarmManager.RTC_WAKEUP,
				System.currentTimeMillis() + KEEP_ALIVE_INTERVAL,// 从当前时间过一个间隔后开始
				KEEP_ALIVE_INTERVAL, pi);// 每隔 KEEP_ALIVE_INTERVAL 重复
	}

	// Remove the scheduled keep-alives
	private void stopKeepAlives() {
		XLLog.log(TAG, "stopKeepAlives");
		Intent i = new Intent();
		i.setClass(this, PushService.class);
		i.setAction(ACTION_KEEPALIVE); // 清理Keep Alive 保活闹钟
		// Builds an intent equal to the one in startKeepAlives so cancel matches that alarm.
		PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
		AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmMgr.cancel(pi);
	}

	// Schedule a reconnect after INITIAL_RETRY_INTERVAL
	public void scheduleReconnect(long startTime) {
		XLLog.log(TAG, "scheduleReconnect");
		// The delay is fixed at 10 s: a failure at time t schedules one reconnect at t + 10,000
		// ms, and a newer set with the same PendingIntent replaces an older one.
		long interval = INITIAL_RETRY_INTERVAL;
		long now = System.currentTimeMillis(); // 当前时间
		// 设置MQTT重连闹钟
		Intent i = new Intent();
		i.setClass(this, PushService.class);
		i.setAction(ACTION_RECONNECT);
		PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
		AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmMgr.set(AlarmManager.RTC_WAKEUP, now + interval, pi);
	}

	// Remove the scheduled reconnect
	public void cancelReconnect() {
		XLLog.log(TAG, "cancelReconnect");
		Intent i = new Intent();
		i.setClass(this, PushService.class);
		i.setAction(ACTION_RECONNECT);
		PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
		AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmMgr.cancel(pi);
	}

	/**
	 * Reached from the keep-alive and reconnect alarms, connectionLost and the connectivity
	 * receiver; it does nothing after stopMQTT or while a client exists.
	 */
	private synchronized void reconnectIfNecessary() {
		XLLog.log(TAG, "reconnectIfNecessary");
		if (mStarted && mMqttClient == null) {
			log("Reconnecting...");
			connect(); // 重连
		}
	}

	public void showNotification(String text) {
	}

	private BroadcastReceiver mConnectivityChanged = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			XLLog.log(TAG, "BroadcastReceiver onReceive");
			NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			// A missing extra counts as no connectivity.
			boolean hasConnectivity = (info != null && info.isConnected()) ? true : false;
			if (hasConnectivity) {
				// connect() waits for the broker, so the reconnect runs off the main thread
				new Thread(new Runnable() {
					@Override
					public void run() {
						reconnectIfNecessary();
					}
				}).start();
			} else if (mMqttClient != null) {
				// if there no connectivity, make sure MQTT connection is down
				try {
					// Disconnects and cancels the retry alarm so no reconnects are attempted until
					// connectivity returns.
					mMqttClient.disconnect();
				} catch (MqttException e) {
					e.printStackTrace();
				}
				cancelReconnect();
				mMqttClient = null;
			}
		}
	};

	// Check if we are online
	private boolean isNetworkAvailable() {
		XLLog.log(TAG, "isNetworkAvailable");
		// Returns null when there is no active network, which counts as offline.
		NetworkInfo info = mConnMan.getActiveNetworkInfo();
		if (info == null) {
			return false;
		}
		return info.isConnected();
	}
}
