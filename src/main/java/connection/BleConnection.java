/*
 * Owns one GATT link and reports on it through callbacks. connect() leads to open(), then
 * connectGatt, service discovery, onConnect, and entry into the connection pool. Failures and
 * connect timeouts retry through onConnectFailed until the retry limit is reached. A link lost
 * after connecting either reopens, when autoReconnect is on, or is reported. bindChannel() and
 * write() each run one operation: startOperation() stores the callback and a timeout, and the GATT
 * reply or the timeout completes it through takeOperation(), whichever comes first. The gatt field
 * is what tells current events apart from those of a closed link.
 */
package connection;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.zenvevio.glass.ble.model.BluetoothLeDevice;

import java.util.UUID;

import app.ble.BleManager;
import app.ble.callback.BleConnectionCallback;
import app.ble.callback.BleDataCallback;
import app.ble.exception.BleException;
import app.ble.exception.ConnectException;
import app.ble.exception.GattException;
import app.ble.exception.TimeoutException;
import app.ble2.NetworkConfig;
import glass.GlassLog;

/**
 * One GATT link to a device. connect() opens it and discovers the services, retrying on failure
 * and timeout as NetworkConfig says; bindChannel() enables the notifications of a characteristic
 * through its descriptor; write() writes one value to a characteristic. One operation runs at a
 * time. Callbacks run on the thread the GATT callback arrives on; timeouts on the main thread.
 */
public class BleConnection {
    private static final String TAG = "BleConnection";
    /**
     * This descriptor is written when the channel config names no descriptor of its own.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothLeDevice device;
    /**
     * Connect timeouts, operation timeouts and delayed retries are all posted to the main thread,
     * so they run on a different thread from the GATT callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final NetworkConfig settings = BleManager.getSettings();
    /**
     * Each open() replaces this, and closeGatt() nulls it. Callbacks compare their gatt against
     * this field to ignore events from an earlier, closed link.
     */
    private volatile BluetoothGatt gatt;
    private volatile BleConnectionCallback connectCallback;
    private volatile BleDataCallback notifyCallback;
    /**
     * Only one operation can be pending. Callers must wait for the callback before starting
     * another, because startOperation() replaces a pending callback, and the replaced one is then
     * never called.
     */
    private BleDataCallback operationCallback;
    private GattChannelConfig channelConfig;
    private boolean connected;
    private boolean autoReconnect = true;
    /**
     * Retries used since connect() or since the last lost link. It is compared against
     * getConnectRetryCount(), so a count of 2 allows 3 attempts in all.
     */
    private int retries;

    /**
     * This is posted by onConnectFailed after the retry interval, and close() cancels it.
     */
    private final Runnable openTask = new Runnable() {
        @Override
        public void run() {
            open();
        }
    };

    /**
     * Posted by open(), and removed on successful discovery, on failure, or by close(). When it
     * fires, it counts as one failed attempt, like any other.
     */
    private final Runnable connectTimeout = new Runnable() {
        @Override
        public void run() {
            onConnectFailed(new TimeoutException());
        }
    };

    private final Runnable operationTimeout = new Runnable() {
        @Override
        public void run() {
            // takeOperation() returns null if the GATT reply already completed the operation, so
            // each callback receives only one outcome.
            BleDataCallback callback = takeOperation();
            if (callback != null) callback.onFailure(new TimeoutException());
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // Events from a gatt that has since been closed or replaced are dropped.
            if (g != gatt) return;
            // Connecting alone is not enough: the link only counts as connected after service
            // discovery succeeds. If discovery cannot even start, that is treated as a failed
            // attempt.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                if (!g.discoverServices()) onConnectFailed(new GattException(status));
            } else if (!connected) {
                onConnectFailed(new ConnectException(g, status));
            } else {
                GlassLog.debugFormat(TAG, "link lost, status %d", status);
                // The link was up and is now lost. It leaves the pool right away so it is not used
                // while down.
                connected = false;
                BleManager.getInstance().getConnectionPool().remove(BleConnection.this);
                if (autoReconnect) {
                    // Reconnecting starts with a fresh retry budget. The connect callback hears
                    // nothing about the loss, only a new onConnect once the link is back.
                    retries = 0;
                    open();
                } else if (connectCallback != null) {
                    connectCallback.onStateChanged(false);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (g != gatt) return;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                onConnectFailed(new GattException(status));
                return;
            }
            // The timeout is cancelled first, so it cannot fail a link that has just succeeded.
            handler.removeCallbacks(connectTimeout);
            connected = true;
            BleManager.getInstance().getConnectionPool().add(BleConnection.this);
            BleConnectionCallback callback = connectCallback;
            // The callback is read into a local once, so a concurrent close() that nulls it cannot
            // cause a null call between the check and the call.
            if (callback != null) callback.onConnect(BleConnection.this);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // Descriptor writes and characteristic writes share one completion path. On success,
            // the value just written is passed to onData.
            finishOperation(status, descriptor.getValue());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            finishOperation(status, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // Both overloads lead to one handler, so notifications are delivered whichever one the
            // platform calls.
            onCharacteristicChanged(g, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            BleDataCallback callback = notifyCallback;
            // Notifications carry the channel config from the last bindChannel() call.
            if (callback != null && g == gatt) callback.onData(value, channelConfig, device);
        }
    };

    public BleConnection(BluetoothLeDevice device) {
        this.device = device;
    }

    public void connect(BleConnectionCallback callback) {
        // A new connect() resets the retry budget, even if an earlier attempt used some of it.
        connectCallback = callback;
        retries = 0;
        open();
    }

    private void open() {
        // Any previous gatt is closed and the field is cleared before the new one is assigned, so
        // late events from the old link are ignored.
        closeGatt();
        connected = false;
        // The timeout is posted before connectGatt, so it also covers the case where no state
        // callback ever arrives.
        handler.postDelayed(connectTimeout, settings.getConnectTimeout());
        // With autoConnect set to false, this is a single direct connection attempt. Retrying is
        // left to onConnectFailed.
        gatt = device.getDevice().connectGatt(BleManager.getInstance().getContext(), false, gattCallback);
    }

    private void onConnectFailed(BleException exception) {
        // The timeout and the gatt are cleared first, so the next attempt or the error report
        // starts clean. retries is not reset here, so it counts across attempts.
        handler.removeCallbacks(connectTimeout);
        closeGatt();
        if (retries < settings.getConnectRetryCount()) {
            retries++;
            GlassLog.debugFormat(TAG, "connect failed (%s), retry %d", exception, retries);
            handler.postDelayed(openTask, settings.getConnectRetryInterval());
        } else if (connectCallback != null) {
            connectCallback.onError(exception);
        }
    }

    public void setConnectCallback(BleConnectionCallback callback) {
        connectCallback = callback;
    }

    /** When on, a lost link is opened again instead of being reported. */
    public void setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    /** Receives the values the device notifies on the bound channel. */
    public void setNotifyCallback(BleDataCallback callback) {
        notifyCallback = callback;
    }

    public BluetoothGatt getBluetoothGatt() {
        return gatt;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public String getAddress() {
        return device.getAddress();
    }

    public BluetoothLeDevice getDevice() {
        return device;
    }

    /**
     * Enables the notifications of the channel's characteristic; callback.onData follows once the
     * device has taken the descriptor value.
     */
    public void bindChannel(BleDataCallback callback, GattChannelConfig config) {
        // The config is stored even if binding fails below. Later notifications and operation
        // results carry it.
        channelConfig = config;
        BluetoothGatt g = gatt;
        BluetoothGattCharacteristic characteristic = findCharacteristic(config.getServiceUuid(), config.getCharacteristicUuid());
        // setCharacteristicNotification only turns on local delivery. The device starts notifying
        // only after it accepts the descriptor write below.
        if (g == null || characteristic == null || !g.setCharacteristicNotification(characteristic, true)) {
            callback.onFailure(new GattException(BluetoothGatt.GATT_FAILURE));
            return;
        }
        UUID descriptorUuid = config.getDescriptorUuid() != null ? config.getDescriptorUuid() : CLIENT_CONFIG;
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descriptorUuid);
        if (descriptor == null) {
            callback.onFailure(new GattException(BluetoothGatt.GATT_FAILURE));
            return;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // The operation is registered before writeDescriptor, because the reply can arrive on the
        // GATT thread before writeDescriptor returns.
        startOperation(callback);
        // If the write cannot be queued, the operation fails immediately. finishOperation() also
        // cancels the timeout that was just posted.
        if (!g.writeDescriptor(descriptor)) finishOperation(BluetoothGatt.GATT_FAILURE, null);
    }

    /** Writes data (at most one packet) to a characteristic; callback tells how it went. */
    public void write(UUID service, UUID characteristicUuid, byte[] data, BleDataCallback callback) {
        BluetoothGatt g = gatt;
        BluetoothGattCharacteristic characteristic = findCharacteristic(service, characteristicUuid);
        if (g == null || characteristic == null) {
            callback.onFailure(new GattException(BluetoothGatt.GATT_FAILURE));
            return;
        }
        // As in bindChannel(), the operation is registered before the write is issued, so an early
        // reply always finds its callback.
        startOperation(callback);
        characteristic.setValue(data);
        if (!g.writeCharacteristic(characteristic)) finishOperation(BluetoothGatt.GATT_FAILURE, null);
    }

    private BluetoothGattCharacteristic findCharacteristic(UUID service, UUID characteristic) {
        BluetoothGatt g = gatt;
        BluetoothGattService gattService = g == null ? null : g.getService(service);
        return gattService == null ? null : gattService.getCharacteristic(characteristic);
    }

    /**
     * Both methods are synchronized because the main-thread timeout and the GATT-thread reply can
     * race. Whichever calls takeOperation() first gets the callback, and the other gets null.
     */
    private synchronized void startOperation(BleDataCallback callback) {
        operationCallback = callback;
        handler.postDelayed(operationTimeout, settings.getOperateTimeout());
    }

    private synchronized BleDataCallback takeOperation() {
        handler.removeCallbacks(operationTimeout);
        BleDataCallback callback = operationCallback;
        operationCallback = null;
        return callback;
    }

    private void finishOperation(int status, byte[] value) {
        BleDataCallback callback = takeOperation();
        if (callback == null) return;
        if (status == BluetoothGatt.GATT_SUCCESS) {
            callback.onData(value, channelConfig, device);
        } else {
            callback.onFailure(new GattException(status));
        }
    }

    private void closeGatt() {
        BluetoothGatt g = gatt;
        // The field is cleared before disconnect and close, so any callbacks they trigger see a
        // different gatt and are ignored.
        gatt = null;
        if (g != null) {
            g.disconnect();
            g.close();
        }
    }

    /** Ends the link for good; nothing is reported after this. */
    public void close() {
        // Callbacks are cleared first, and pending retries, the timeout and the operation are
        // dropped without being called. This is what keeps anything from being reported after
        // close().
        connectCallback = null;
        notifyCallback = null;
        handler.removeCallbacks(openTask);
        handler.removeCallbacks(connectTimeout);
        takeOperation();
        connected = false;
        BleManager.getInstance().getConnectionPool().remove(this);
        closeGatt();
    }
}
