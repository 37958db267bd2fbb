/*
 * Defines a two-method Binder interface for asking a download service to start a task from a URL
 * and for querying that task's state. A client turns an IBinder into the interface with
 * Stub.asInterface, which gives back a Proxy when the service lives in another process. The Proxy
 * writes the arguments into a Parcel, and Stub.onTransact reads them back in the same order before
 * calling the service's implementation. Each reply carries an exception marker first, then the
 * result.
 */
package com.cyvolio.downloadprovider.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IDownloadService extends IInterface {

    public boolean createTaskByUrl(String ais_url, String save_name, String referer_id, String report_id) throws RemoteException;

    public ExternTaskInfo getTaskInfo(String ais_url) throws RemoteException;

    /**
     * Service side: a subclass supplies createTaskByUrl and getTaskInfo, and incoming Binder calls
     * reach them through onTransact.
     */
    static abstract class Stub extends Binder implements IDownloadService {

        /**
         * Token written at the start of each request and checked by enforceInterface; both ends
         * must use the same string.
         */
        private static final String DESCRIPTOR = "com.cyvolio.downloadprovider.aidl.IDownloadService";
        /**
         * Transaction codes select the method in onTransact; they count up from
         * FIRST_CALL_TRANSACTION, and the Proxy uses the same constants.
         */
        static final int TRANSACTION_createTaskByUrl = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_getTaskInfo = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface find it, so a
            // caller in the same process gets the object itself instead of a Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        public static IDownloadService asInterface(IBinder obj) {

            IDownloadService result = null;
            if (obj == null)
                result = null;
            else {
                // A non-null local interface means the service lives in this process; otherwise
                // calls must cross the Binder through a Proxy.
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                if (iin != null && iin instanceof IDownloadService)
                    result = (IDownloadService) iin;
                else
                    result = new Proxy(obj);
            }

            return result;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                                  throws RemoteException {
            switch (code) {
                case IBinder.INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_createTaskByUrl: {
                    // enforceInterface throws a SecurityException if the request's token differs
                    // from DESCRIPTOR, before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    String ais_url = data.readString();
                    String save_name = data.readString();
                    String referer_id = data.readString();
                    String report_id = data.readString();
                    boolean _result = createTaskByUrl(ais_url, save_name, referer_id, report_id) ? true : false;
                    reply.writeNoException();
                    // The boolean travels as an int, 1 for true and 0 for false; the Proxy treats
                    // any non-zero value as true.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getTaskInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    String ais_url = data.readString();
                    ExternTaskInfo _result = getTaskInfo(ais_url);
                    reply.writeNoException();
                    // A leading int marks whether a task record follows, so a null result reaches
                    // the caller as null rather than as an empty object.
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    }
                    else {
                        reply.writeInt(0);
                    }
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IDownloadService {

            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder()
            {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public boolean createTaskByUrl(String ais_url, String save_name, String referer_id, String report_id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result = false;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(ais_url);
                    _data.writeString(save_name);
                    _data.writeString(referer_id);
                    _data.writeString(report_id);
                    // Flags 0 makes this a blocking two-way call that waits for the reply.
                    mRemote.transact(Stub.TRANSACTION_createTaskByUrl, _data, _reply, 0);
                    // readException rethrows any exception the service side wrote in place of
                    // writeNoException, so the result int is read only on success.
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                }
                finally {
                    // Both parcels come from Parcel.obtain and are recycled in finally, including
                    // when transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public ExternTaskInfo getTaskInfo(String ais_url) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                ExternTaskInfo _result = null;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(ais_url);
                    mRemote.transact(Stub.TRANSACTION_getTaskInfo, _data, _reply, 0);
                    _reply.readException();
                    // Mirrors the 1/0 marker written in onTransact's getTaskInfo case.
                    if (_reply.readInt() != 0) {
                        _result = ExternTaskInfo.CREATOR.createFromParcel(_reply);
                    }
                    else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }
}
