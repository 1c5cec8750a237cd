/*
 * Bound service that builds a GattSyncManager binder in onCreate and returns that same binder from
 * every onBind. Each lifecycle callback is logged at fatal level.
 */
package com.zenvevio.glass.sdk.framework;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.device.GattSyncManager;

import glass.GlassLog;

public class SyncService extends Service {

    private IBinder bleGatService;

    @Override
    public IBinder onBind(Intent intent) {
        GlassLog.fatal("SyncService", "onBind be called");
        return bleGatService;
    }

    @Override
    public void onCreate() {
        GlassLog.fatal("SyncService", "onCreate be called.");

        // onCreate runs before any onBind, so the field is set by the time onBind returns it.
        bleGatService = new GattSyncManager(getApplicationContext()).asBinder();
    }

    @Override
    public void onDestroy() {
        GlassLog.fatal("SyncService", "onDestroy be called.");
    }
}
