/*
 * Process-wide singleton that sets up the application's services. init registers the event
 * receiver, binds the sync service, applies default BLE client timeouts and retries, initializes
 * the scanner and control modules, and creates the settings store. setMediaSavePath then builds
 * the database-backed storages, the downloader and the sync manager under a directory, and the
 * static getters for those throw until it has run. During init, a non-zero BLE open count triggers
 * unregistering GATT client ids through reflection, and the count is then reset. Flags from sync
 * data are kept by id for lookup.
 */
package app.glass.core;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.SparseBooleanArray;

import com.zenvevio.glass.sdk.framework.DefaultSyncManager;
import com.zenvevio.glass.sdk.framework.SyncData;
import com.zenvevio.glass.sdk.sync.GlassEventReceiver;
import com.zenvevio.glass.sdk.sync.MediaFileSyncManager;

import app.ble.BleManager;
import app.ble.scan.BleScanner;
import app.gallery.cache.AppContext;
import app.download.MediaDownloader;
import app.update.UpdateModule;
import glass.GlassLog;
import glass.GlassUtils;
import glass.SettingsStore;
import glass.control.FeatureModule;
import glass.control.SystemStatusModule;
import glass.control.WifiModule;
import glass.storage.GlassDbHelper;
import glass.storage.GlassMediasStorage;
import glass.storage.NetworkInfoStorage;
import net.bravotix.SceneQueue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class GlassSdk implements IBinder.DeathRecipient {

    /**
     * Non-null only after setMediaSavePath; ensureSavePath and hasMediaSavePath both test it.
     */
    private GlassDbHelper dbHelper;
    private MediaFileSyncManager syncManager;
    private GlassMediasStorage mediaStorage;
    private NetworkInfoStorage networkInfoStorage;
    private MediaDownloader mediaDownloader;
    @SuppressLint("StaticFieldLeak")
    private GlassEventReceiver eventReceiver;
    private Context context;
    @SuppressLint("StaticFieldLeak")
    private SettingsStore settingsStore;
    private SceneQueue bondCertificate;
    /**
     * Created in init, so loadFlags and getFlag need init to have run first.
     */
    private SparseBooleanArray flags;

    private void ensureSavePath() {
        if (dbHelper == null) {
            throw new RuntimeException("Please set media save path first!");
        }
    }

    // Unregisters every GATT client interface through the hidden Bluetooth API
    @SuppressLint("PrivateApi")
    private static void closeAllClients() throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        GlassLog.debug("GlassCore", "close all clientIf");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Reaches the adapter's internal manager and its GATT service through non-public methods,
        // and any missing method or failed invoke propagates to init, which logs it and carries
        // on.
        Method getBluetoothManager = adapter.getClass().getDeclaredMethod("getBluetoothManager");
        getBluetoothManager.setAccessible(true);
        Object bluetoothManager = getBluetoothManager.invoke(adapter);
        Method getBluetoothGatt = bluetoothManager.getClass().getDeclaredMethod("getBluetoothGatt");
        Object bluetoothGatt = getBluetoothGatt.invoke(bluetoothManager);
        Method unregisterClient = bluetoothGatt.getClass().getDeclaredMethod("unregisterClient", int.class);
        // Unregisters ids 1 through 32 in turn, so an exception on one id skips all the ids after
        // it.
        for (int i = 1; i <= 0x20; i++) {
            unregisterClient.invoke(bluetoothGatt, i);
        }
    }

    public static MediaDownloader getMediaDownloader() {
        // Throws RuntimeException until setMediaSavePath has run, and the other three storage
        // getters use the same guard.
        getInstance().ensureSavePath();
        return getInstance().mediaDownloader;
    }

    public static GlassMediasStorage getMediaStorage() {
        getInstance().ensureSavePath();
        return getInstance().mediaStorage;
    }

    public static MediaFileSyncManager getSyncManager() {
        getInstance().ensureSavePath();
        return getInstance().syncManager;
    }

    public static NetworkInfoStorage getNetworkInfoStorage() {
        getInstance().ensureSavePath();
        return getInstance().networkInfoStorage;
    }

    private void loadFlag(SyncData data, int flag) {
        // Keys are the decimal flag id, for example "1" for 0x01; a flag missing from the data
        // stays absent, and getFlag then reports false.
        if (data.keySet().contains(String.valueOf(flag))) {
            boolean value = data.getBoolean(String.valueOf(flag), false);
            flags.put(flag, value);
        }
    }

    public SceneQueue getBondCertificate() {
        if (bondCertificate == null) {
            // Read outside the lock; if the stored value is empty the field stays null and the
            // next call reads the store again.
            String cert = getSettingsStore().getStringValue("bond_ssl_certificate");
            synchronized (GlassSdk.class) {
                // Rechecked under the class lock so that concurrent first callers build only one
                // instance.
                if (bondCertificate == null && !TextUtils.isEmpty(cert)) {
                    bondCertificate = new SceneQueue(cert);
                }
            }
        }
        return bondCertificate;
    }

    /**
     * Must run before setMediaSavePath, which uses the context stored here, and before any call
     * that needs the settings store or flags.
     */
    public void init(Context context, GlassEventReceiver receiver) {
        this.context = context;
        eventReceiver = receiver;
        eventReceiver.register(context);
        DefaultSyncManager.getInstance().bindSyncService(context);
        AppContext.init(context);
        // default ble client settings
        BleManager.getSettings()
                .setScanTimeout(20000)
                .setConnectTimeout(10000)
                .setOperateTimeout(5000)
                .setScanRepeatInterval(0)
                .setConnectRetryInterval(1000)
                .setConnectRetryCount(3)
                .setOperateRetryInterval(1000)
                .setOperateRetryCount(3);
        BleManager.getInstance().init(context);
        BleScanner.getInstance().init(context);
        FeatureModule.init(context);
        UpdateModule.init(context);
        WifiModule.init(context);
        SystemStatusModule.init(context);
        // getSettingsStore returns null until this assignment.
        settingsStore = new SettingsStore(context);
        flags = new SparseBooleanArray();
        // BleScanner increments this count on every scan start and decrements it on every stop, so
        // a non-zero value means starts outnumber stops, and GATT client ids are cleared.
        if (settingsStore.getBleOpenCount() != 0) {
            try {
                closeAllClients();
            } catch (Throwable t) {
                GlassLog.warn("GlassCore", "can't close all clientIf");
            }
            // Reset even when closeAllClients failed, because that failure is only logged.
            getSettingsStore().resetBleOpenCount();
        }
    }

    public void setMediaSavePath(String path) {
        GlassLog.debugFormat("GlassCore", "save media save path to %s", path);
        GlassUtils.ensureDirectory(path);
        // Each call replaces all five objects with new ones rooted at the given path.
        dbHelper = new GlassDbHelper(context, path);
        mediaStorage = new GlassMediasStorage(dbHelper);
        networkInfoStorage = new NetworkInfoStorage(dbHelper);
        mediaDownloader = new MediaDownloader(path);
        syncManager = new MediaFileSyncManager(path);
    }

    public void loadFlags(SyncData data) {
        // Cleared first, so a flag absent from this data reverts to false.
        flags.clear();
        loadFlag(data, 0x01);
        loadFlag(data, 0x02);
    }

    public static Context getContext() {
        return getInstance().context;
    }

    public static GlassSdk getInstance() {
        return SingletonHolder.instance;
    }

    public static SettingsStore getSettingsStore() {
        return getInstance().settingsStore;
    }

    @Override
    public void binderDied() {
        // Rebinds the sync service when the remote binder dies.
        DefaultSyncManager.getInstance().bindSyncService(context);
    }

    public boolean isSyncing() {
        // Copied to a local so the null check and the call see the same instance even if
        // setMediaSavePath replaces the field in between.
        MediaFileSyncManager syncManager = this.syncManager;
        return syncManager != null && syncManager.hasPendingWork();
    }

    public boolean hasMediaSavePath() {
        return dbHelper != null;
    }

    public boolean getFlag(int i) {
        // Ids that are unknown or never loaded read as false.
        return flags.get(i, false);
    }

    /**
     * The holder class defers creating the singleton until the first getInstance call.
     */
    private static class SingletonHolder {
        @SuppressLint("StaticFieldLeak")
        private static final GlassSdk instance = new GlassSdk();
    }
}
