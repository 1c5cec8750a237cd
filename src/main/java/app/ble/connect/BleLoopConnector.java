/*
 * Watches BLE scan results for one device address and connects when it appears. startLoop
 * registers with the shared scanner and arms a 20 s timeout; each matching result re-arms it and,
 * unless an attempt is pending, asks BleManager to connect with this object as callback. Results
 * are handled on the main thread, passed to the caller's callback, and end scanning; a failed
 * attempt instead lets the next sighting retry.
 */
package app.ble.connect;

import android.os.Handler;
import android.os.Looper;

import com.zenvevio.glass.ble.model.BluetoothLeDevice;

import app.ble.BleManager;
import app.ble.callback.BleConnectionCallback;
import connection.BleConnection;
import app.ble.exception.BleException;
import app.ble.exception.TimeoutException;
import app.ble.scan.BleScanner;
import app.ble.scan.ScanCallback;
import glass.GlassLog;

/**
 * Waits for scan results from the device whose address is deviceAddress and connects to the first
 * match, giving up after 20 s with no match.
 */
public class BleLoopConnector implements ScanCallback, BleConnectionCallback {
    private BleConnectionCallback callback;
    private final String deviceAddress;
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            GlassLog.debug("BleLoopConnector", "time out");
            stopLoopConnect();
            if (callback != null) callback.onError(new TimeoutException());
        }
    };
    private final Handler handler;
    /**
     * Set when a connect is requested and cleared on its outcome, so repeated sightings start only
     * one attempt.
     */
    private volatile boolean connecting = false;

    public BleLoopConnector(String deviceAddress, BleConnectionCallback callback) {
        this.deviceAddress = deviceAddress;
        this.callback = callback;
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Lets the next matching sighting retry; with no callback left nothing would receive a result,
     * so the loop stops instead.
     */
    private void resetConnecting() {
        this.connecting = false;
        if (callback == null) {
            stopLoopConnect();
        }
    }

    private void stopLoopConnect() {
        GlassLog.debug("BleLoopConnector", "stop loop connect");
        handler.removeCallbacks(timeoutTask);
        BleScanner.getInstance().removeCallback(this);
    }

    /**
     * A failure during an attempt counts as retryable and scanning continues; any other failure is
     * reported as a disconnect.
     */
    @Override
    public void onError(BleException exception) {
        GlassLog.verboseFormat("BleLoopConnector", "on connect failed, msIsConnecting: %b, %s", connecting, BleLoopConnector.this);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (connecting) {
                    resetConnecting();
                } else {
                    onStateChanged(false);
                }
            }
        });
    }

    /**
     * Forwards the state once, then drops the callback so later events reach no one; scanning
     * stops either way.
     */
    @Override
    public void onStateChanged(final boolean connected) {
        GlassLog.debugFormat("BleLoopConnector", "on disconnect, callback is null? %b", callback == null);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onStateChanged(connected);
                    callback = null;
                }
                stopLoopConnect();
            }
        });
    }

    /**
     * Clearing the callback first means outcomes already posted to the handler are not forwarded.
     */
    public void cancelConnect() {
        GlassLog.debug("BleLoopConnector", "cancel connect");
        callback = null;
        stopLoopConnect();
    }

    public void startLoop() {
        handler.postDelayed(timeoutTask, 20000L);
        BleScanner.getInstance().addCallback(this);
        GlassLog.debugFormat("BleLoopConnector", "start scan %s", BleLoopConnector.this);
    }

    @Override
    public void onDeviceFound(BluetoothLeDevice device) {
        if (device == null || device.getAddress() == null) return;
        String address = device.getAddress();
        // Addresses match ignoring case.
        if (deviceAddress != null && deviceAddress.equalsIgnoreCase(address.trim())) {
            // Removing before reposting keeps one pending timeout counted from the latest
            // sighting: seen at 0 s and 15 s, it fires at 35 s.
            handler.removeCallbacks(timeoutTask);
            handler.postDelayed(timeoutTask, 20000L);
            if (!connecting) {
                connecting = true;
                BleManager.getInstance().connect(device, BleLoopConnector.this);
            }
        }
    }

    @Override
    public void onConnect(final BleConnection connection) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                connecting = false;
                // After cancellation the connection is not passed on.
                if (callback == null) return;
                callback.onConnect(connection);
                stopLoopConnect();
            }
        });
    }
}
