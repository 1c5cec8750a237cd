/*
 * Classifies BLE failures; ConnectException always uses CONNECT_ERR.
 */
package app.ble2;

/**
 * Kinds of BLE failure.
 */
public enum ErrorType {
    TIMEOUT,
    CONNECT_ERR,
    GATT_ERR,
    OTHER_ERR
}
