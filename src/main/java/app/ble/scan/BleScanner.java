/*
 * Shares one Bluetooth LE scan among any number of registered callbacks, filters results by device
 * name and delivers them on the main thread. Adding the first callback starts the scan and a
 * one-second watchdog. Removing the last callback schedules a stop seven seconds later, and a new
 * registration cancels that stop. The watchdog restarts the scan whenever seven seconds pass with
 * no result. init must run before any other call, because it creates the handler and adapter that
 * every path uses.
 */
package app.ble.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zenvevio.glass.ble.model.BluetoothLeDevice;

import app.glass.core.GlassSdk;
import glass.GlassLog;

import java.util.ArrayList;
import java.util.List;

/**
 * One shared LE scan runs while any callback is registered. Every start and stop is mirrored in
 * the settings store's BLE open count.
 */
public class BleScanner implements BluetoothAdapter.LeScanCallback {
    /**
     * Bound to the main looper, so the watchdog, the delayed stop and device deliveries all run on
     * the main thread; it is null until init, which checks it to reject a second call.
     */
    private Handler handler;
    private BluetoothAdapter adapter;
    /**
     * Set true in addCallback and false only by stopScanTask, both under the instance lock.
     */
    private boolean scanning;
    private List<ScanCallback> callbacks = new ArrayList<>();
    /**
     * Time in epoch milliseconds of the last scan result or scan (re)start, read by the watchdog.
     */
    private long lastScanTime = 0;
    // Restarts the scan when no result has arrived for 7 seconds
    private final Runnable restartScanTask = new Runnable() {
        @Override
        public void run() {
            // Example: a result at t=10.0 s keeps the difference below 7000 until t=17.0 s, so
            // until then the task only reschedules itself each second.
            if (System.currentTimeMillis() - lastScanTime < 7000) {
                handler.postDelayed(restartScanTask, 1000);
                return;
            }
            GlassLog.debug("BleScanner", "force restart scan");
            // Each stop and start is paired with a decrement and increment, so the stored open
            // count has no net change across a restart.
            adapter.stopLeScan(BleScanner.this);
            GlassSdk.getSettingsStore().decreaseBleOpenCount();
            adapter.startLeScan(BleScanner.this);
            GlassSdk.getSettingsStore().increaseBleOpenCount();
            lastScanTime = System.currentTimeMillis();
            // Clears any other pending posting before rescheduling, so one watchdog chain keeps
            // running.
            handler.removeCallbacks(restartScanTask);
            handler.postDelayed(restartScanTask, 1000);
        }
    };
    private final Runnable stopScanTask = new Runnable() {
        @Override
        public void run() {
            synchronized (BleScanner.this) {
                GlassLog.debug("BleScanner", "stopLeScan");
                // Cancels the watchdog first so it cannot restart a scan that is being stopped.
                handler.removeCallbacks(restartScanTask);
                adapter.stopLeScan(BleScanner.this);
                GlassSdk.getSettingsStore().decreaseBleOpenCount();
                scanning = false;
            }
        }
    };

    private BleScanner() {
    }

    /**
     * Must be called once before addCallback, removeCallback or any scan result; a second call
     * throws.
     */
    public void init(Context context) {
        if (handler != null) {
            throw new RuntimeException("BleScanner has been initialized!");
        }
        scanning = false;
        handler = new Handler(Looper.getMainLooper());
        BluetoothManager bluetoothManager = (BluetoothManager) context.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = bluetoothManager.getAdapter();
    }

    public void addCallback(ScanCallback callback) {
        synchronized (this) {
            callbacks.add(callback);
            // A pending delayed stop is cancelled, so a callback added 3 s after the last one left
            // keeps the scan running without a restart.
            if (scanning) {
                handler.removeCallbacks(stopScanTask);
            } else {
                scanning = true;
                adapter.startLeScan(this);
                GlassSdk.getSettingsStore().increaseBleOpenCount();
                lastScanTime = System.currentTimeMillis();
                // Starts the watchdog chain, which lives until stopScanTask removes it.
                handler.postDelayed(restartScanTask, 1000);
                GlassLog.debugFormat("BleScanner", "startLeScan, callback length: %d", callbacks.size());
            }
        }
    }

    public void removeCallback(ScanCallback callback) {
        synchronized (this) {
            // Removing an unregistered callback changes nothing; only an empty list while scanning
            // schedules a stop.
            callbacks.remove(callback);
            if (scanning && callbacks.isEmpty()) {
                handler.removeCallbacks(stopScanTask);
                // Any earlier pending stop is replaced by one 7000 ms out, so brief gaps between
                // callbacks do not stop and restart the scan.
                handler.postDelayed(stopScanTask, 7000);
            }
        }
    }

    @Override
    public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        // Updated for every result before the name filter, so non-matching advertisements also
        // keep the watchdog from restarting.
        lastScanTime = System.currentTimeMillis();
        final String name = device.getName();
        // Only devices whose name starts with one of two fixed prefixes are reported, and unnamed
        // devices are dropped.
        if (!TextUtils.isEmpty(name) && (name.startsWith("TONOT") || name.startsWith("RayCore"))) {
            final BluetoothLeDevice leDevice = new BluetoothLeDevice(device, rssi, scanRecord, System.currentTimeMillis());
            // Copied under the lock before posting, so the main-thread loop walks a fixed list.
            final List<ScanCallback> snapshot;
            synchronized (this) {
                snapshot = new ArrayList<>(callbacks);
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (final ScanCallback callback : snapshot) {
                        callback.onDeviceFound(leDevice);
                    }
                }
            });
        }
    }

    public static BleScanner getInstance() {
        return instance;
    }

    /**
     * Created eagerly at class load, and the private constructor leaves every field unset until
     * init.
     */
    private static BleScanner instance = new BleScanner();
}
