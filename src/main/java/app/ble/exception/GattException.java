/*
 * BLE failure for GATT errors: always code GATT_ERR with a fixed description, plus the raw status,
 * which only toString exposes.
 */
package app.ble.exception;

import app.ble2.ErrorType;

public class GattException extends BleException {
    private int gattStatus;

    public GattException(int gattStatus) {
        super(ErrorType.GATT_ERR, "Gatt Exception Occurred! ");
        this.gattStatus = gattStatus;
    }


    @Override
    public String toString() {
        return "GattException{" +
                "gattStatus=" + gattStatus +
                '}' + super.toString();
    }
}
