/*
 * Defines both sides of the sync service API over Binder. A caller turns the bound IBinder into an
 * ISyncService with SyncServiceStub.asInterface. In-process that gives the service object itself;
 * across processes it gives a SyncServiceProxy, while the service extends SyncServiceStub and
 * implements the methods. Each proxy method writes the interface token and its arguments, makes a
 * waiting transact, then reads the exception slot and any result. onTransact reads the same fields
 * and writes writeNoException before the result. registerCallback sends an IModuleCallback as a
 * binder, so the service can later call back into the registering process.
 */
package com.zenvevio.glass.sdk.framework;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * This is the binder interface of the sync service. Transaction codes are bind 1, bindWithPassword 2,
 * connect 3, sendRequest 4, isReady 5, disconnect 6, isConnected 7, getDeviceName 8,
 * registerCallback 9 and sendData 10. Proxy and stub must agree on both the codes and the order of
 * fields in each parcel.
 */
public interface ISyncService extends IInterface {
    boolean sendData(SyncData data) throws android.os.RemoteException;

    void connect(String deviceAddress) throws android.os.RemoteException;

    boolean registerCallback(String moduleName, IModuleCallback cb) throws android.os.RemoteException;

    void bind(String deviceAddress) throws android.os.RemoteException;

    boolean isConnected() throws android.os.RemoteException;

    String getDeviceName() throws android.os.RemoteException;

    void bindWithPassword(String address, String password) throws android.os.RemoteException;

    void sendRequest(String ip, int port) throws android.os.RemoteException;

    boolean isReady() throws android.os.RemoteException;

    void disconnect() throws android.os.RemoteException;

    abstract class SyncServiceStub extends Binder implements ISyncService {
        /**
         * Every method obtains two parcels and recycles them in finally, so a throwing transact or
         * readException still returns them to the pool.
         */
        private static class SyncServiceProxy implements ISyncService {
            /**
             * Consulted only when transact returns false. While it is null, the reply is read as
             * normal.
             */
            public static ISyncService defaultImpl;

            private IBinder remote;

            SyncServiceProxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public boolean sendData(SyncData syncData) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                boolean result = false;

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Same presence flag that onTransact case 10 reads: 1 followed by the SyncData
                    // body, or 0 for null.
                    if (syncData != null) {
                        data.writeInt(1);
                        syncData.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    // An outgoing parcel above the Binder transaction limit makes transact throw
                    // TransactionTooLargeException. DefaultSyncManager.sendData catches that to
                    // split the raw data.
                    boolean success =
                            this.remote.transact(10, data, reply, 0)
                                    || SyncServiceStub.getDefaultImpl() == null;
                    if (!success) {
                        result = SyncServiceStub.getDefaultImpl().sendData(syncData);
                    } else {
                        // readException must come before readInt because the stub writes the
                        // exception slot first. Reversing the two would read the slot as the
                        // result.
                        reply.readException();
                        // Any non-zero int from the stub counts as true.
                        result = (0 != reply.readInt());
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public void connect(final String deviceAddress) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // writeString keeps null distinct from "", so the stub's readString gets back
                    // whichever was sent.
                    data.writeString(deviceAddress);

                    boolean success =
                            this.remote.transact(3, data, reply, 0)
                                    || SyncServiceStub.getDefaultImpl() == null;
                    if (!success) {
                        SyncServiceStub.getDefaultImpl().connect(deviceAddress);
                    } else {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean registerCallback(final String moduleName, final IModuleCallback cb) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                boolean result = false;

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(moduleName);
                    // The callback goes across as its binder: for a ModuleCallbackStub that is the
                    // object itself, for a proxy its remote binder, and a null callback becomes a
                    // null binder.
                    data.writeStrongBinder((cb != null ? cb.asBinder() : null));

                    boolean success =
                            this.remote.transact(9, data, reply, 0)
                                    || SyncServiceStub.getDefaultImpl() == null;
                    if (!success) {
                        result = SyncServiceStub.getDefaultImpl().registerCallback(moduleName, cb);
                    } else {
                        reply.readException();
                        // The value is whatever the service's registerCallback returned.
                        result = (0 != reply.readInt());
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public void bind(final String deviceAddress) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Same parcel layout as connect; only the code, 1 here, tells the stub to bind
                    // rather than connect.
                    data.writeString(deviceAddress);

                    boolean success =
                            this.remote.transact(1, data, reply, 0)
                                    || SyncServiceStub.getDefaultImpl() == null;
                    if (!success) {
                        SyncServiceStub.getDefaultImpl().bind(deviceAddress);
                    } else {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isConnected() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                boolean result = false;

                try {
                    // No arguments are sent; the parcel holds only the interface token.
                    data.writeInterfaceToken(DESCRIPTOR);

                    boolean success =
                            this.remote.transact(7, data, reply, 0)
                                    || SyncServiceStub.getDefaultImpl() == null;
                    if (!success) {
                        result = SyncServiceStub.getDefaultImpl().isConnected();
                    } else {
                        reply.readException();
                        result = (0 != reply.readInt());
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public String getDeviceName() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                // Stays null if the service returned null, because readString yields null for a
                // string written as null.
                String result = null;

                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    boolean success =
                            this.remote.transact(8, data, reply, 0)
                                    || SyncServiceStub.getDefaultImpl() == null;
                    if (!success) {
                        result = SyncServiceStub.getDefaultImpl().getDeviceName();
                    } else {
                        reply.readException();
                        result = reply.readString();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public IBinder asBinder() {
                // Returns the wrapped remote binder rather than a new one, so passing this proxy
                // into another call sends the original service binder.
                return this.remote;
            }

            @Override
            public void bindWithPassword(final String address, final String password) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The address goes first and then the password; case 2 reads them in that
                    // order.
                    data.writeString(address);
                    data.writeString(password);

                    boolean success =
                            this.remote.transact(2, data, reply, 0)
                                    || SyncServiceStub.getDefaultImpl() == null;
                    if (!success) {
                        SyncServiceStub.getDefaultImpl().bindWithPassword(address, password);
                    } else {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void sendRequest(final String ip, final int port) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The IP goes as a string and then the port as an int, matching the reads in
                    // case 4.
                    data.writeString(ip);
                    data.writeInt(port);

                    boolean success =
                            this.remote.transact(4, data, reply, 0)
                                    || SyncServiceStub.getDefaultImpl() == null;
                    if (!success) {
                        SyncServiceStub.getDefaultImpl().sendRequest(ip, port);
                    } else {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isReady() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                boolean result = false;

                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    boolean success =
                            this.remote.transact(5, data, reply, 0)
                                    || SyncServiceStub.getDefaultImpl() == null;
                    if (!success) {
                        result = SyncServiceStub.getDefaultImpl().isReady();
                    } else {
                        reply.readException();
                        result = (0 != reply.readInt());
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public void disconnect() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    boolean success =
                            this.remote.transact(6, data, reply, 0)
                                    || SyncServiceStub.getDefaultImpl() == null;
                    if (!success) {
                        SyncServiceStub.getDefaultImpl().disconnect();
                    } else {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        private static final String DESCRIPTOR = "com.zenvevio.glass.sdk.framework.ISyncService";

        /**
         * attachInterface registers this object for queryLocalInterface, which is what lets
         * asInterface return it directly within the same process.
         */
        public SyncServiceStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ISyncService asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }

            android.os.IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            // A local match returns the service object itself, so calls skip parceling and run on
            // the caller's thread.
            if (iInterface != null && iInterface instanceof ISyncService) {
                return ((ISyncService) iInterface);
            } else {
                return new SyncServiceProxy(obj);
            }
        }

        /**
         * Exposes SyncServiceProxy.defaultImpl, which a proxy calls when transact returns false.
         */
        public static ISyncService getDefaultImpl() {
            return SyncServiceProxy.defaultImpl;
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, final int flags) throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case 1: {
                    // enforceInterface throws if the caller's token is not this descriptor, before
                    // any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    String address = data.readString();
                    this.bind(address);
                    reply.writeNoException();
                    return true;
                }
                case 2: {
                    data.enforceInterface(DESCRIPTOR);
                    final String address = data.readString();
                    final String password = data.readString();
                    this.bindWithPassword(address, password);
                    reply.writeNoException();
                    return true;
                }
                case 3: {
                    data.enforceInterface(DESCRIPTOR);
                    final String deviceAddress = data.readString();
                    this.connect(deviceAddress);
                    reply.writeNoException();
                    return true;
                }
                case 4: {
                    data.enforceInterface(DESCRIPTOR);
                    final String ip = data.readString();
                    final int port = data.readInt();
                    this.sendRequest(ip, port);
                    reply.writeNoException();
                    return true;
                }
                case 5: {
                    data.enforceInterface(DESCRIPTOR);
                    // Methods with a result write writeNoException first and then the value as 1
                    // or 0, the order in which the proxy reads them.
                    boolean _res = this.isReady();
                    reply.writeNoException();
                    reply.writeInt((_res ? 1 : 0));
                    return true;
                }
                case 6: {
                    data.enforceInterface(DESCRIPTOR);
                    this.disconnect();
                    reply.writeNoException();
                    return true;
                }
                case 7: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _res = this.isConnected();
                    reply.writeNoException();
                    reply.writeInt((_res ? 1 : 0));
                    return true;
                }
                case 8: {
                    data.enforceInterface(DESCRIPTOR);
                    String _res = this.getDeviceName();
                    reply.writeNoException();
                    // writeString carries a null name through as null.
                    reply.writeString(_res);
                    return true;
                }
                case 9: {
                    data.enforceInterface(DESCRIPTOR);
                    String moduleName = data.readString();
                    // The binder is wrapped again here: from another process it becomes a
                    // ModuleCallbackProxy, so the service's calls on it travel back to the
                    // registering process.
                    IModuleCallback callback = IModuleCallback.ModuleCallbackStub.asInterface(data.readStrongBinder());
                    boolean _res = this.registerCallback(moduleName, callback);
                    reply.writeNoException();
                    reply.writeInt((_res ? 1 : 0));
                    return true;
                }
                case 10: {
                    data.enforceInterface(DESCRIPTOR);
                    SyncData syncData;
                    // A zero flag passes null to sendData instead of reading a body.
                    if ((0 != data.readInt())) {
                        syncData = SyncData.CREATOR.createFromParcel(data);
                    } else {
                        syncData = null;
                    }
                    boolean _res = this.sendData(syncData);
                    reply.writeNoException();
                    reply.writeInt((_res ? 1 : 0));
                    return true;
                }
            }
            // Codes outside 1 to 10 fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
    }
}
