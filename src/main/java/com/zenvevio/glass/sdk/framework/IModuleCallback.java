/*
 * Carries per-module events from the sync service back to a registered client over Binder: send
 * progress, received SyncData and connection changes. The receiving side extends
 * ModuleCallbackStub, whose onTransact unpacks each call by its code and invokes the subclass
 * method. A sender gets an IModuleCallback through asInterface. That returns the local object when
 * it lives in the same process, or otherwise wraps the binder in ModuleCallbackProxy, whose
 * methods write the same fields in the same order and wait for the reply.
 */
package com.zenvevio.glass.sdk.framework;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IModuleCallback extends IInterface {
    void onProgress(long sendCount, int progress) throws RemoteException;

    void onDataReceived(SyncData data) throws RemoteException;

    void onConnectionChanged(boolean connected) throws RemoteException;

    abstract class ModuleCallbackStub extends Binder implements IModuleCallback {
        /**
         * Marshals each call into a Parcel and transacts with flag 0, so the caller waits for the
         * reply. Both parcels are recycled in finally even when the call throws.
         */
        private static class ModuleCallbackProxy implements IModuleCallback {
            /**
             * When transact returns false and this is non-null, the call is made on it locally
             * instead. While it is null, the reply is read as usual.
             */
            public static IModuleCallback defaultImpl;
            private IBinder remote;

            ModuleCallbackProxy(android.os.IBinder binder) {
                this.remote = binder;
            }

            @Override
            public void onProgress(long sendCount, int progress) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();

                try {
                    // The receiving side checks this token with enforceInterface, which rejects a
                    // parcel written for a different interface.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(sendCount);
                    data.writeInt(progress);

                    // Code 3 must match the case in onTransact that reads a long and then an int,
                    // in that order.
                    boolean __status = this.remote.transact(3, data, reply, 0)
                            || ModuleCallbackStub.getDefaultImpl() == null;
                    if (!__status) {
                        ModuleCallbackStub.getDefaultImpl().onProgress(sendCount, progress);
                    } else {
                        // readException rethrows any exception the receiver reported through the
                        // reply.
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onDataReceived(SyncData syncData) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A 1 or 0 flag goes before the body so that null survives the trip. Case 2
                    // reads the flag before calling SyncData.CREATOR.
                    if (syncData != null) {
                        data.writeInt(1);
                        syncData.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    boolean __status = this.remote.transact(2, data, reply, 0)
                            || ModuleCallbackStub.getDefaultImpl() == null;
                    if (!__status) {
                        ModuleCallbackStub.getDefaultImpl().onDataReceived(syncData);
                    } else {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onConnectionChanged(final boolean connected)
                    throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Booleans travel as 1 or 0, and the stub treats any non-zero int as true.
                    data.writeInt(connected ? 1 : 0);

                    boolean __status =
                            this.remote.transact(1, data, reply, 0)
                                    || ModuleCallbackStub.getDefaultImpl() == null;
                    if (!__status) {
                        ModuleCallbackStub.getDefaultImpl().onConnectionChanged(connected);
                    } else {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public android.os.IBinder asBinder() {
                return this.remote;
            }
        }

        private static final String DESCRIPTOR = "com.zenvevio.glass.sdk.framework.IModuleCallback";

        public ModuleCallbackStub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface find it, which is
            // how asInterface skips the proxy within one process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IModuleCallback asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                // A non-null result means the binder belongs to this process, so no parceling is
                // needed.
                android.os.IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
                if (iInterface != null && iInterface instanceof IModuleCallback) {
                    return ((IModuleCallback) iInterface);
                } else {
                    return new ModuleCallbackProxy(obj);
                }
            }
        }

        public static IModuleCallback getDefaultImpl() {
            return ModuleCallbackProxy.defaultImpl;
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, final int flags) throws android.os.RemoteException {
            switch (code) {
                // Replies with the descriptor so callers can ask which interface the binder
                // implements.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case 1: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean connected = (0 != data.readInt());
                    onConnectionChanged(connected);
                    reply.writeNoException();
                    return true;
                }
                case 2: {
                    data.enforceInterface(DESCRIPTOR);
                    SyncData syncData;
                    if ((0 != data.readInt())) {
                        syncData = SyncData.CREATOR.createFromParcel(data);
                    } else {
                        syncData = null;
                    }
                    onDataReceived(syncData);
                    reply.writeNoException();
                    return true;
                }
                case 3: {
                    data.enforceInterface(DESCRIPTOR);
                    long sendCount = data.readLong();
                    int progress = data.readInt();
                    onProgress(sendCount, progress);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes other than 1 to 3 fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
    }
}
