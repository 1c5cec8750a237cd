/*
 * Checked BLE failure carrying an ErrorType code and a description, both exposed by getters and
 * printed by toString.
 */
package app.ble.exception;

import app.ble2.ErrorType;

public class BleException extends Exception {
    private ErrorType errorCode;
    private String description;

    public BleException(ErrorType errorCode, String description) {
        this.errorCode = errorCode;
        this.description = description;
    }

    public ErrorType getCode() {
        return errorCode;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Subclasses append this form after their own fields.
     */
    @Override
    public String toString() {
        return "BleException{" +
                "code=" + errorCode +
                ", description='" + description + '\'' +
                '}';
    }
}
