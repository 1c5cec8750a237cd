/*
 * Checked exception that only carries another exception as its cause.
 */
package app.ble.connect;

public class WrappedBleException extends Exception {
    public WrappedBleException(Exception e) {
        super(e);
    }
}
