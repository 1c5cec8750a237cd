/*
 * Keeps one process-wide manager that owns the Bluetooth adapter and a pool of device connections.
 * init must run with a non-null context before connect can use the pool; later init calls are
 * ignored once a context is stored. connect first looks for a pooled connection for the device and
 * drops it if its GATT is null. A live pooled connection is handed straight to the callback;
 * otherwise a new or pending connection is started and remembered as pending.
 */
package app.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.text.TextUtils;

import com.zenvevio.glass.ble.model.BluetoothLeDevice;

import app.ble.callback.BleConnectionCallback;
import app.ble.connection.ConnectionPool;
import app.ble2.NetworkConfig;
import connection.BleConnection;
import glass.GlassLog;

public class BleManager {
    @SuppressLint("StaticFieldLeak")
    private static BleManager instance;
    /**
     * Fetched once when the class loads and shared by every caller of getSettings.
     */
    private static NetworkConfig settings = NetworkConfig.getInstance();

    private Context context;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;

    /**
     * 连接池。
     */
    private ConnectionPool connectionPool;
    /**
     * 记录待连接的设备
     */
    private BleConnection pendingConnection;

    /**
     * The lock is taken only while instance is null; the inner check stops two threads that both
     * saw null from each building a manager.
     */
    public static BleManager getInstance() {
        //双重检查锁定，只有在第一次实例化的时候才启用同步机制
        if (instance == null) {
            synchronized (BleManager.class) {
                if (instance == null) {
                    instance = new BleManager();
                }
            }
        }
        return instance;
    }

    /**
     * Initializes a Bluetooth adapter through BluetoothManager.
     *
     * @param context 上下文。
     */
    public void init(Context context) {
        // Only the first call with a non-null context takes effect, and the application context is
        // kept so the static instance does not hold a shorter-lived context.
        if (this.context == null && context != null) {
            this.context = context.getApplicationContext();
            bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
            // If the Bluetooth service is unavailable, bluetoothAdapter stays null.
            if (bluetoothManager != null) {
                bluetoothAdapter = bluetoothManager.getAdapter();
            }

            // The pool is created only here, so before init the null check in connect skips the
            // pool lookup.
            connectionPool = new ConnectionPool();
        }
    }

    /**
     * Connects to the Bluetooth LE device, reusing a pooled connection if available.
     *
     * @param bluetoothLeDevice 蓝牙设备。
     * @param connectCallback   设备连接回调。
     */
    public void connect(BluetoothLeDevice bluetoothLeDevice, BleConnectionCallback connectCallback) {
        // A null device or callback is logged and the method returns without invoking the
        // callback.
        if (bluetoothLeDevice == null || connectCallback == null) {
            GlassLog.error("BLELayer", "This bluetoothLeDevice or connectCallback is null.");
            return;
        }
        // 先从连接池中获取，否则新建一个。
        BleConnection bleConnection = null;
        if (connectionPool != null) {
            bleConnection = connectionPool.getConnection(bluetoothLeDevice);
            // A pooled entry with no GATT is treated as disconnected and removed, so the code
            // below starts a fresh connection.
            if (bleConnection != null && bleConnection.getBluetoothGatt() == null) {
                // 移除已断开的
                connectionPool.remove(bleConnection);
                bleConnection = null;
            }
        }
        if (bleConnection == null) {
            // 设备未连接，新建
            bleConnection = new BleConnection(bluetoothLeDevice);
            // 复用同一设备的待连接对象
            if (pendingConnection != null
                    && !TextUtils.isEmpty(pendingConnection.getAddress()) && pendingConnection.getAddress().equals(bleConnection.getAddress())) {
                // For example, a second connect to the same non-empty address before the pool
                // holds it reuses the earlier pending object instead of the one just built.
                bleConnection = pendingConnection;
            }
            bleConnection.connect(connectCallback);
            // Whichever object was connected becomes the new pending connection.
            pendingConnection = bleConnection;
        } else {
            GlassLog.info("BLELayer", "This device is connected.");
            // 更新连接回调
            bleConnection.setConnectCallback(connectCallback);
            // For an already connected device, the callback is replaced first and then onConnect
            // fires synchronously.
            connectCallback.onConnect(bleConnection);
        }
    }

    private BleManager() {
    }

    public static NetworkConfig getSettings() {
        return settings;
    }

    public Context getContext() {
        return this.context;
    }

    public ConnectionPool getConnectionPool() {
        return connectionPool;
    }
}
