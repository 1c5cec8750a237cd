/*
 * Runs the "update" sync channel between the app and the device as a process-wide singleton, which
 * init must create before getInstance returns non-null. Messages are told apart by an int type.
 * Outgoing type 1 (sent by the version tasks) asks for device info, type 2 starts an upgrade and
 * type 3 sends credentials. Incoming types 11, 12 and 13 carry device info, upgrade state and
 * download progress. Device info goes to every registered VersionCheckTask, while state and
 * progress go to the listener from the latest requestDeviceUpgrade. FotaManager is set up lazily
 * on the first version check or registration.
 */
package app.update;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.zenvevio.glass.sdk.framework.SyncData;

import java.util.HashMap;
import java.util.Map;

import app.ble.connect.WrappedBleException;
import app.ble.exception.BleException;
import app.glass.core.GlassSdk;
import glass.GlassLog;
import glass.control.SequenceSyncModule;
import fota.FotaManager;
import fotamodel.DeviceCredentials;
import fotamodel.FotaUpgradeInfo;
import fotaerror.FotaException;
import fotaconfig.ConfigStore;

public class UpdateModule extends SequenceSyncModule {
    @SuppressLint("StaticFieldLeak")
    private static UpdateModule sInstance;

    private final String tag = "UpdateModule" ;

    /**
     * Set by requestDeviceUpgrade and replaced by each later call; while it is null, state and
     * progress are only logged.
     */
    private UpdateListener statusListener;

    private boolean initialized = false;
    /**
     * Maps checkId to its task and is guarded by its own monitor.
     */
    private final Map<String, VersionCheckTask> callbacks = new HashMap<>();

    /**
     * Uses the application context so the static instance does not hold on to an Activity context.
     */
    public static void init(Context context) {
        sInstance = new UpdateModule(context.getApplicationContext());
    }

    private UpdateModule(Context context) {
        super("update", context);
        // Binds the VersionCheckTask singleton to this module; its init throws if called twice, so
        // a second UpdateModule.init fails here.
        VersionCheckTask.getInstance().init(this);
    }

    /**
     * The body runs at most once per instance: the flag is set before FotaManager.init, so a
     * FotaException is only logged and initialization is not retried.
     */
    private synchronized void initFota() {
        if (initialized) {
            return;
        }

        initialized = true;

        try {
            FotaManager.init(context);
            FotaManager.setEnabled(true);
        } catch (FotaException e) {
            GlassLog.warnWithStack(tag, "init Fota failed", e);
        }
    }

    @Override
    protected void onConnectivityChanged(boolean isConnected) {
        super.onConnectivityChanged(isConnected);

        // Each reconnect registers the device with FOTA again, using whatever credentials are
        // stored at that moment.
        if (isConnected){
            registerDeviceToFota();
        }
    }

    @Override
    protected void onReceive(SyncData data) {
        super.onReceive(data);

        int type = data.getInt("type") ;

        GlassLog.debugFormat(tag, "onRetrive request type: %d", type) ;

        // Types other than 11, 12 and 13 are ignored here after the base class has seen them.
        switch (type){
            case 11:
                notifyFotaInfo(data);
                break;
            case 12:
                onStateChanged(data) ;
                break;
            case 13:
                onDownloadProgress(data) ;
                break;
        }
    }

    private void onDownloadProgress(SyncData data) {
        long downloadedSize = data.getLong("downloadedSize") ;
        long totalSize = data.getLong("totalSize") ;

        if (statusListener != null) {
            statusListener.onProgress(downloadedSize, totalSize);
        }

        GlassLog.verboseFormat(tag, "DownloadedSize: %d, TotalSize: %d", downloadedSize, totalSize) ;
    }

    private void notifyFotaInfo(SyncData data) {
        synchronized (callbacks) {
            // Iterates over a copy, so a task may call removeCallback from onFotaInfoReceived
            // without breaking the loop. The lock is reentrant, so that call does not block. Each
            // task filters the message by its own checkId.
            for (VersionCheckTask task : new HashMap<>(callbacks).values()) {
                task.onFotaInfoReceived(data);
            }
        }
    }

    private void onStateChanged(SyncData data) {
        int state = data.getInt("state") ;

        if (statusListener != null) {
            statusListener.onState(state);
        }

        GlassLog.debugFormat(tag, "state: %d", state) ;
    }

    /**
     * FotaManager must be initialized before the check can reach configureFota, so initFota runs
     * first.
     */
    public void checkVersion(VersionCheckTask.VersionCheckCallback callback){
        initFota();
        VersionCheckTask.getInstance().checkVersion(callback) ;
    }

    /**
     * Copies the id and secret from the settings store into ConfigStore, then registers. After a
     * 2001 error those stored values have been blanked, so the copied values are empty strings.
     */
    public void registerDeviceToFota(){
        GlassLog.debug(tag, "register device to fota");
        initFota();

        String deviceId = GlassSdk.getSettingsStore().getStringValue("fota_device_id") ;
        String deviceSecret = GlassSdk.getSettingsStore().getStringValue("fota_device_secret") ;

        ConfigStore.put(ConfigStore.deviceIdKey, deviceId);
        ConfigStore.put("deviceSecret", deviceSecret);
        DeviceCredentials.getInstance().register();
    }

    public void registerCallback(String checkId, VersionCheckTask task){
        synchronized (callbacks) {
            callbacks.put(checkId, task);
        }
    }

    /**
     * The listener is stored before sending so that type 12 and 13 messages reaching onReceive go
     * to it; a BleException from the send is logged and not rethrown.
     */
    public void requestDeviceUpgrade(FotaUpgradeInfo upgradeInfo, UpdateListener statusListener){
        this.statusListener = statusListener;
        SyncData data = new SyncData();
        data.putInt("type", 2);
        data.putString("url", upgradeInfo.url);
        data.putString("deltaid", upgradeInfo.deltaId);
        data.putString("md5", upgradeInfo.md5);
        data.putLong("size", upgradeInfo.size);
        data.putString("vname", upgradeInfo.versionName);
        data.putBoolean("use_package_from_boa", true);

        try {
            sendAndWait(data);
        } catch (BleException e) {
            GlassLog.warnWithStack(tag, "request device upgrade failed", e);
        }
    }

    /**
     * Pushes the FOTA credentials to the device as a type 3 message using send, so no reply is
     * awaited. Nothing is sent if either value is null or empty.
     */
    public void sendRegisterInfo(){
        String deviceId = DeviceCredentials.getInstance().deviceId;
        String deviceSecret = DeviceCredentials.getInstance().deviceSecret;

        if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(deviceSecret)){
            return;
        }

        SyncData data = new SyncData();
        data.putInt("type", 3);
        data.putString("deviceId", deviceId);
        data.putString("deviceSecret", deviceSecret);

        try {
            send(data);
        } catch (WrappedBleException e) {
            GlassLog.warnWithStack(tag, "send register info to device failed", e);
        }
    }

    public void removeCallback(String checkId) {
        synchronized (callbacks) {
            callbacks.remove(checkId);
        }
    }

    /**
     * Null until init has run.
     */
    public static UpdateModule getInstance() {
        return sInstance;
    }

    public void removeVersionCheckCallback(VersionCheckTask.VersionCheckCallback callback) {
        VersionCheckTask.getInstance().removeCallback(callback);
    }

    public interface UpdateListener {
        void onState(int state);
        void onProgress(long downloaded, long total);
    }
}
