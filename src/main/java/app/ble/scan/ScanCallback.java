/*
 * Receives each matching device found by the shared scanner, on the main thread.
 */
package app.ble.scan;

import com.zenvevio.glass.ble.model.BluetoothLeDevice;

public interface ScanCallback {
    void onDeviceFound(BluetoothLeDevice device);
}
