/*
 * The reverse channel of IPushService: PushService holds a Proxy to the client's Stub and calls it
 * for each arriving message, each lost connection and each new connection. It is built the same
 * way as IPushService, with its own descriptor and codes, so each side reads fields in the order
 * the other wrote them.
 */
package com.cyvolio.xunleitv.cloudpush.base;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback through which PushService reports MQTT messages and connection changes.
 */
public interface PushServiceCallback extends IInterface {

	public void OnMqttMessageArrived(String topic, String content) throws RemoteException;

	public void OnMqttConnectionLost() throws RemoteException;

	public void OnMqttConnected() throws RemoteException;

	static abstract class Stub extends Binder implements PushServiceCallback {

		/**
		 * This descriptor differs from IPushService's, so each interface's enforceInterface
		 * refuses a binder of the other.
		 */
		private static final String DESCRIPTOR = "com.cyvolio.xunleitv.cloudpush.base.PushServiceCallback";
		/**
		 * Codes are positional, so the Proxy and the Stub must use the same numbers.
		 */
		static final int TRANSACTION_OnMqttMessageArrived = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_OnMqttConnectionLost = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_OnMqttConnected = IBinder.FIRST_CALL_TRANSACTION + 2;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static PushServiceCallback asInterface(IBinder obj) {
			PushServiceCallback result = null;
			if (obj == null)
				result = null;
			else {
				// In the same process the callback object itself is returned, so events arrive as
				// direct calls.
				IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
				if (iin != null && iin instanceof PushServiceCallback)
					result = (PushServiceCallback) iin;
				else
					result = new Proxy(obj);
			}
			return result;
		}

		public IBinder asBinder() {
			return this;
		}

		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				case IBinder.INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_OnMqttMessageArrived: {
					data.enforceInterface(DESCRIPTOR);
					// Read in the order the Proxy wrote them: topic first, then content.
					String topic = data.readString();
					String content = data.readString();
					OnMqttMessageArrived(topic, content);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_OnMqttConnectionLost: {
					data.enforceInterface(DESCRIPTOR);
					OnMqttConnectionLost();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_OnMqttConnected: {
					data.enforceInterface(DESCRIPTOR);
					OnMqttConnected();
					reply.writeNoException();
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements PushServiceCallback {

			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void OnMqttMessageArrived(String topic, String content) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(topic);
					_data.writeString(content);
					// Flags 0 make the call blocking, so the service's thread waits until the
					// client's handler returns.
					mRemote.transact(Stub.TRANSACTION_OnMqttMessageArrived, _data, _reply, 0);
					// An exception the client wrote to the reply is rethrown here, on the
					// service's side.
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void OnMqttConnectionLost() throws RemoteException {
				call(Stub.TRANSACTION_OnMqttConnectionLost);
			}

			@Override
			public void OnMqttConnected() throws RemoteException {
				call(Stub.TRANSACTION_OnMqttConnected);
			}

			/**
			 * Shared by the two events that carry no data beyond the interface token.
			 */
			private void call(int code) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(code, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}
}
