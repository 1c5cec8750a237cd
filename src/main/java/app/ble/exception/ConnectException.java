/*
 * Connect failure tagged ErrorType.CONNECT_ERR that keeps the raw GATT status code and handle for
 * diagnostics.
 */
package app.ble.exception;

import android.bluetooth.BluetoothGatt;

import app.ble2.ErrorType;

/**
 * Connect failure carrying the GATT handle and status from the failed attempt.
 */
public class ConnectException extends BleException {
    /**
     * No getter exposes this field; only toString reads it.
     */
    private int gattStatus;
    /**
     * Kept only so toString can print it alongside the status.
     */
    private BluetoothGatt bluetoothGatt;

    public ConnectException(BluetoothGatt bluetoothGatt, int gattStatus) {
        super(ErrorType.CONNECT_ERR, "Connect Exception Occurred! ");
        this.bluetoothGatt = bluetoothGatt;
        this.gattStatus = gattStatus;
    }

    @Override
    public String toString() {
        // The status and handle come first, then the base exception's own text.
        return "ConnectException{" +
                "gattStatus=" + gattStatus +
                ", bluetoothGatt=" + bluetoothGatt +
                "} " + super.toString();
    }
}
