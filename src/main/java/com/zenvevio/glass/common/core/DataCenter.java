/*
 * Holds one process-wide DataCenter that, after init, owns a database helper, a background
 * HandlerThread whose looper is handed to the config storage, and a foreground flag that follows
 * the app's process lifecycle. Callers reach the storage through the static getOperator, which
 * only returns it once init has run.
 */
package com.zenvevio.glass.common.core;

import android.annotation.SuppressLint;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.Context;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.util.Log;

import app.config.storage.CommonDbHelper;
import app.config.storage.SysConfigStorage;

public class DataCenter implements LifecycleObserver {
    /**
     * Stays false until the first ON_START arrives after init registers the observer.
     */
    private boolean foreground = false;
    private SysConfigStorage operator;
    private HandlerThread operatorThread;
    private CommonDbHelper storage;

    public void init(Context context) {
        // The thread must be started before getLooper is called, because its looper exists only
        // once the thread runs.
        operatorThread = new HandlerThread("operator_thread");
        operatorThread.start();
        storage = new CommonDbHelper(context);
        operator = new SysConfigStorage(storage, operatorThread.getLooper());

        // Observing the process lifecycle makes the two handlers below track the whole app rather
        // than one activity.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onBackground() {
        Log.i("DataCenter", "onBackground");
        foreground = false;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onForeground() {
        Log.i("DataCenter", "onForeground");
        foreground = true;
    }

    @NonNull
    public static DataCenter getInstance() {
        return DataCenter.InstanceHolder.INSTANCE;
    }

    /**
     * Returns null if init has not yet been called on the instance.
     */
    public static SysConfigStorage getOperator() {
        return getInstance().operator;
    }

    public boolean isForeground() {
        return foreground;
    }

    /**
     * The holder class is initialized on the first getInstance call, so the instance is created
     * lazily and exactly once under the JVM's class-initialization locking.
     */
    private static class InstanceHolder {
        @SuppressLint("StaticFieldLeak")
        private static final DataCenter INSTANCE = new DataCenter();
    }
}
