/*
 * BLE failure with code TIMEOUT and a fixed description.
 */
package app.ble.exception;

import app.ble2.ErrorType;

public class TimeoutException extends BleException {

    public TimeoutException() {
        super(ErrorType.TIMEOUT, "Timeout Exception Occurred! ");
    }
}
