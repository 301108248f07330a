/*
 * Defines the Binder IPC contract for the connection service as seven calls: a Stub unpacks
 * incoming transactions and a Proxy packs outgoing ones. Clients get an object through
 * asInterface, which returns the local Stub itself in the same process and otherwise a Proxy over
 * the remote IBinder. Each Proxy call writes the interface token, then its string arguments in a
 * fixed order. onTransact checks the token, reads the arguments back in that same order, and
 * writes a no-exception header before any boolean result, which is encoded as 1 or 0.
 */
package svc.creative.aidlservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IConnectionInterface extends IInterface {

    /**
     * Server side: a subclass implements the seven methods, and the Binder framework calls
     * onTransact with each incoming parcel.
     */
    public static abstract class Stub extends Binder implements IConnectionInterface {
        /**
         * Each Proxy call writes this as the interface token and enforceInterface checks it in
         * onTransact, so both sides must use the same string.
         */
        private static final String DESCRIPTOR = "svc.creative.aidlservice.IConnectionInterface";
        /**
         * Proxy and onTransact match these codes by number, not by declaration order; changing the
         * number on one side alone routes calls to the wrong method.
         */
        static final int TRANSACTION_connect = 1;
        static final int TRANSACTION_disconnect = 2;
        static final int TRANSACTION_isConnected = 4;
        static final int TRANSACTION_registerAsTrustedApp = 7;
        static final int TRANSACTION_registerClient = 5;
        static final int TRANSACTION_send = 3;
        static final int TRANSACTION_unRegisterClient = 6;

        /**
         * Client side for a binder in another process; each method marshals its arguments and
         * blocks in transact until the reply returns, because flag 0 makes a two-way call.
         */
        private static class Proxy implements IConnectionInterface {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            /**
             * Every call follows this pattern: token first, then arguments in the order onTransact
             * reads them. readException rethrows any exception the service wrote, and the finally
             * block recycles both parcels even when transact throws.
             */
            public void connect(String address) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(address);
                    this.mRemote.transact(Stub.TRANSACTION_connect, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void disconnect(String address) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(address);
                    this.mRemote.transact(Stub.TRANSACTION_disconnect, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void send(String message, String address) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Message goes before address, and onTransact passes its two reads to send in
                    // that same order.
                    _data.writeString(message);
                    _data.writeString(address);
                    this.mRemote.transact(Stub.TRANSACTION_send, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean isConnected() throws RemoteException {
                boolean _result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_isConnected, _data, _reply, 0);
                    _reply.readException();
                    // The service writes 1 for true and 0 for false; any nonzero int reads as
                    // true.
                    if (_reply.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void registerClient(String clientPackageName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(clientPackageName);
                    this.mRemote.transact(Stub.TRANSACTION_registerClient, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void unRegisterClient(String clientPackageName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(clientPackageName);
                    this.mRemote.transact(Stub.TRANSACTION_unRegisterClient, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean registerAsTrustedApp(String packageName, String appString) throws RemoteException {
                boolean _result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeString(appString);
                    this.mRemote.transact(Stub.TRANSACTION_registerAsTrustedApp, _data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * attachInterface lets queryLocalInterface return this object to callers in the same
         * process, so asInterface can skip the proxy.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, this process's Stub when the binder is local, and
         * otherwise a new Proxy wrapping it.
         */
        public static IConnectionInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IConnectionInterface)) {
                return new Proxy(obj);
            }
            return (IConnectionInterface) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case checks the token, reads arguments in the Proxy's write order, calls the
         * implementation, then writes the no-exception header before any result. A mismatched
         * token makes enforceInterface throw, so the method is never called.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_connect:
                    data.enforceInterface(DESCRIPTOR);
                    connect(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_disconnect:
                    data.enforceInterface(DESCRIPTOR);
                    disconnect(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_send:
                    data.enforceInterface(DESCRIPTOR);
                    send(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_isConnected:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = isConnected();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                case TRANSACTION_registerClient:
                    data.enforceInterface(DESCRIPTOR);
                    registerClient(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unRegisterClient:
                    data.enforceInterface(DESCRIPTOR);
                    unRegisterClient(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_registerAsTrustedApp:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result2 = registerAsTrustedApp(data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result2 ? 1 : 0);
                    return true;
                // The descriptor query is answered without a token check; unknown codes fall back
                // to Binder's default handling.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    boolean isConnected() throws RemoteException;

    boolean registerAsTrustedApp(String packageName, String appString) throws RemoteException;

    void registerClient(String clientPackageName) throws RemoteException;

    void unRegisterClient(String clientPackageName) throws RemoteException;

    void connect(String address) throws RemoteException;

    void disconnect(String address) throws RemoteException;

    void send(String message, String address) throws RemoteException;
}
