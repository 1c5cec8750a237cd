/*
 * Hands a connect attempt's result to the caller: the connection once services are up, a
 * BleException on failure, or a later drop of an established link.
 */
package app.ble.callback;

import app.ble.exception.BleException;
import connection.BleConnection;

/**
 * Outcome of a connect: connected (services discovered), failed, or an established link lost.
 */
public interface BleConnectionCallback {
    void onConnect(BleConnection connection);

    /**
     * A failed connect can arrive here as a ConnectException, a BleException that keeps the GATT
     * status and handle.
     */
    void onError(BleException exception);

    /** The link dropped; connected is false. */
    void onStateChanged(boolean connected);
}
