/*
 * Maps each device address to its established connection, with every access synchronized on the
 * pool, so add, lookup and removal may come from different threads.
 */
package app.ble.connection;

import com.zenvevio.glass.ble.model.BluetoothLeDevice;

import java.util.HashMap;
import java.util.Map;

import connection.BleConnection;

/**
 * The established connections, one per device address.
 */
public class ConnectionPool {
    private final Map<String, BleConnection> connections = new HashMap<>();

    public synchronized void add(BleConnection connection) {
        // A second connection for the same address replaces the first one in the map.
        connections.put(connection.getAddress(), connection);
    }

    public synchronized BleConnection getConnection(BluetoothLeDevice device) {
        return connections.get(device.getAddress());
    }

    /** Removes the entry only if it is this connection. */
    public synchronized void remove(BleConnection connection) {
        // The identity check stops a stale connection's removal from evicting a newer connection
        // stored under the same address.
        if (connections.get(connection.getAddress()) == connection) {
            connections.remove(connection.getAddress());
        }
    }
}
