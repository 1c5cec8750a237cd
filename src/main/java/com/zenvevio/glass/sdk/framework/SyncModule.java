/*
 * Base class for a named communication module: construction registers an inner callback with the
 * DefaultSyncManager singleton under the module name, send tags outgoing SyncData with that name
 * and hands it to the same manager, and incoming data and connection changes reach the overridable
 * onReceive and onConnectivityChanged hooks. The callback also rebuilds payloads that arrive split
 * into chunks, keeping one in-progress SyncBuffer between calls.
 */
package com.zenvevio.glass.sdk.framework;

import android.content.Context;
import android.os.RemoteException;

import app.ble.connect.SyncBuffer;
import app.ble.connect.WrappedBleException;
import glass.GlassLog;

/** 通讯模块 */
@Deprecated
public abstract class SyncModule {

  private final String moduleName;
  private final ModuleCallback callback = new ModuleCallback();
  protected final Context context;

  public SyncModule(String moduleName, Context context) {
      this(moduleName, context, true);
  }

  public SyncModule(String moduleName, Context context, boolean b) {
    this.moduleName = moduleName;
    this.context = context.getApplicationContext();
    // Registration runs inside the base constructor, so callbacks can arrive before a subclass
    // constructor has finished.
    registerCallback();
  }

  private void registerCallback() {
    DefaultSyncManager.getInstance().registerModule(moduleName, callback);
  }

  protected void onReceive(SyncData data) {
    //nothing
  }

  /** 连接状态变化 */
  protected void onConnectivityChanged(boolean connect) {
    //nothing
  }

  /** send method */
  @Deprecated
  public boolean send(SyncData data) throws WrappedBleException {
    data.setModule(moduleName);
    return DefaultSyncManager.getInstance().sendData(data);
  }

    private class ModuleCallback extends IModuleCallback.ModuleCallbackStub {

        /**
         * Holds a chunked transfer in progress; while null, incoming data is delivered as it
         * arrives.
         */
        private SyncBuffer builder;

        @Override
        public void onDataReceived(SyncData data) throws RemoteException {
            GlassLog.fatal("SyncModule", "ModuleCallback onRetrive() be called for " + moduleName);
            data.unpack();

            // Only a transfer's first chunk carries a positive total length, e.g. 2500, which
            // starts a new buffer; later chunks read 0 and fall through to be appended.
            int size = data.getInt("key_total_len", 0);
            if (size > 0) {
                GlassLog.verbose("SyncModule", "Receive(onRetrive) serializable SyncData start ...");
                builder = new SyncBuffer(size, data);
                return;
            }
            if (builder != null) {
                boolean okToBuild = builder.append(data);
                if (!okToBuild) {
                    // builder内存不足, 撤掉builder.
                    GlassLog.warn("SyncModule", "TooLargeSyncDataBuilder overflowed, give up the large SyncData.");
                    builder = null;
                    return;
                }

                // Nothing is delivered until every expected byte has arrived; once full, the
                // rebuilt data is unpacked like a direct message and the buffer is cleared for the
                // next transfer.
                if (builder.isFull()) {
                    // full, build the whole data finished and clear the builder.
                    data = builder.build();
                    data.unpack();
                    builder = null;
                    GlassLog.verbose("SyncModule", "Receive(onRetrive) serializable SyncData end ...");

                } else {
                    // nothing to do...

                    return;
                }

            }
            onReceive(data);
        }

        @Override
        public void onConnectionChanged(boolean useable) throws RemoteException {
            GlassLog.fatal("SyncModule", "ModuleCallback onConnectivityStateChange(" + useable + ") be called for " + moduleName);
            onConnectivityChanged(useable);
        }

        @Override
        public void onProgress(long sendBytesLength, int percent) throws RemoteException {

        }
    }

}
