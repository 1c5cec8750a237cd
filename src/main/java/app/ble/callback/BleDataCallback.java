/*
 * One callback type serves both notified bytes and per-operation results; SequenceChannel keeps
 * one instance for notifications and makes a new one for each packet it writes.
 */
package app.ble.callback;

import com.zenvevio.glass.ble.model.BluetoothLeDevice;

import app.ble.exception.BleException;
import connection.GattChannelConfig;

/**
 * Result of a channel operation (notification enabled, bytes written) or bytes notified by the
 * device.
 */
public interface BleDataCallback {
    void onData(byte[] data, GattChannelConfig config, BluetoothLeDevice device);

    void onFailure(BleException exception);
}
