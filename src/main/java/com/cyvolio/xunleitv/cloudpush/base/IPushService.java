/*
 * Binder plumbing for PushService. A caller gets an IPushService from asInterface, and its Proxy
 * packs each call's arguments into a Parcel after the interface token, then sends it under a
 * transaction code. In the service's process, Stub.onTransact checks the token, reads the
 * arguments in the same order, calls the implementation and writes the result back. Proxy and Stub
 * must agree on DESCRIPTOR, the codes and the order of fields.
 */
package com.cyvolio.xunleitv.cloudpush.base;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of PushService: starts and stops the MQTT connection and registers the callbacks
 * that receive pushed messages.
 */
public interface IPushService extends IInterface {

	public int start(String host, String topic, String peerid) throws RemoteException;

	public int stop() throws RemoteException;

	public void registPushServiceCallback(PushServiceCallback cb) throws RemoteException;

	public void unRegistPushServiceCallback(PushServiceCallback cb) throws RemoteException;

	static abstract class Stub extends Binder implements IPushService {

		/**
		 * Every Proxy call writes this as the interface token, and enforceInterface checks it. A
		 * mismatch makes the call fail with a SecurityException.
		 */
		private static final String DESCRIPTOR = "com.cyvolio.xunleitv.cloudpush.base.IPushService";
		/**
		 * Codes are positions counted from FIRST_CALL_TRANSACTION. Renumbering them breaks callers
		 * built against the old numbers.
		 */
		static final int TRANSACTION_start = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_stop = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_registPushServiceCallback = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_unRegistPushServiceCallback = IBinder.FIRST_CALL_TRANSACTION + 3;

		public Stub() {
			// Registering the local interface lets queryLocalInterface find this object within its
			// own process.
			attachInterface(this, DESCRIPTOR);
		}

		public static IPushService asInterface(IBinder obj) {
			IPushService result = null;
			if (obj == null)
				result = null;
			else {
				// In the same process this finds the Stub itself, so calls run directly without
				// parceling. Otherwise a Proxy wraps the remote binder.
				IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
				if (iin != null && iin instanceof IPushService)
					result = (IPushService) iin;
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
				// Answers the framework's query for the interface descriptor.
				case IBinder.INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_start: {
					data.enforceInterface(DESCRIPTOR);
					String host = data.readString();
					String topic = data.readString();
					String peerid = data.readString();
					int _result = start(host, topic, peerid);
					reply.writeNoException();
					reply.writeInt(_result);
					return true;
				}
				case TRANSACTION_stop: {
					data.enforceInterface(DESCRIPTOR);
					int _result = stop();
					reply.writeNoException();
					reply.writeInt(_result);
					return true;
				}
				case TRANSACTION_registPushServiceCallback: {
					data.enforceInterface(DESCRIPTOR);
					// Wraps the caller's binder back into a callback; a null binder gives a null
					// callback.
					registPushServiceCallback(PushServiceCallback.Stub.asInterface(data.readStrongBinder()));
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_unRegistPushServiceCallback: {
					data.enforceInterface(DESCRIPTOR);
					unRegistPushServiceCallback(PushServiceCallback.Stub.asInterface(data.readStrongBinder()));
					reply.writeNoException();
					return true;
				}
			}
			// Unknown codes go to Binder, which handles its own system codes and returns false for
			// the rest.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IPushService {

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
			public int start(String host, String topic, String peerid) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(host);
					_data.writeString(topic);
					_data.writeString(peerid);
					// Flags 0 make this a blocking two-way call. It returns only after the
					// service's onTransact has written the reply.
					mRemote.transact(Stub.TRANSACTION_start, _data, _reply, 0);
					// Rethrows an exception the service wrote in place of writeNoException, before
					// the result is read.
					_reply.readException();
					return _reply.readInt();
				} finally {
					// Both parcels come from a pool and go back to it in finally, including when
					// transact throws.
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public int stop() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_stop, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void registPushServiceCallback(PushServiceCallback cb) throws RemoteException {
				callWithCallback(Stub.TRANSACTION_registPushServiceCallback, cb);
			}

			@Override
			public void unRegistPushServiceCallback(PushServiceCallback cb) throws RemoteException {
				callWithCallback(Stub.TRANSACTION_unRegistPushServiceCallback, cb);
			}

			private void callWithCallback(int code, PushServiceCallback cb) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The callback travels as a binder reference, and a null callback is sent as a
					// null binder.
					_data.writeStrongBinder(cb != null ? cb.asBinder() : null);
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
