/*
 * Holds BLE timing and retry settings in one shared instance created at class load. Setters return
 * that same instance so calls can be chained, and the getters expose only the connect and operate
 * values. Callers read settings through getInstance, so any change made through a setter applies
 * to all of them.
 */
package app.ble2;

/**
 * BLE client settings in milliseconds and counts.
 */
public class NetworkConfig {
    /**
     * This instance is created eagerly with the defaults below and is never replaced.
     */
    private static final NetworkConfig instance = new NetworkConfig();

    /**
     * The fields are plain ints with no synchronization, so a change made on one thread is not
     * guaranteed to be visible to another without outside ordering.
     */
    private int scanTimeout = 20000;
    private int connectTimeout = 10000;
    private int operateTimeout = 5000;
    private int scanRepeatInterval;
    /**
     * Connect defaults are up to 3 retries, 1000 ms apart.
     */
    private int connectRetryInterval = 1000;
    private int connectRetryCount = 3;
    private int operateRetryInterval = 1000;
    private int operateRetryCount = 3;

    public static NetworkConfig getInstance() {
        return instance;
    }

    /**
     * Setters store the value as given, with no range check, so zero or a negative value is kept
     * unchanged.
     */
    public NetworkConfig setScanTimeout(int scanTimeout) {
        this.scanTimeout = scanTimeout;
        return this;
    }

    public NetworkConfig setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    public NetworkConfig setOperateTimeout(int operateTimeout) {
        this.operateTimeout = operateTimeout;
        return this;
    }

    public NetworkConfig setScanRepeatInterval(int scanRepeatInterval) {
        this.scanRepeatInterval = scanRepeatInterval;
        return this;
    }

    public NetworkConfig setConnectRetryInterval(int connectRetryInterval) {
        this.connectRetryInterval = connectRetryInterval;
        return this;
    }

    public NetworkConfig setConnectRetryCount(int connectRetryCount) {
        this.connectRetryCount = connectRetryCount;
        return this;
    }

    public NetworkConfig setOperateRetryInterval(int operateRetryInterval) {
        this.operateRetryInterval = operateRetryInterval;
        return this;
    }

    public NetworkConfig setOperateRetryCount(int operateRetryCount) {
        this.operateRetryCount = operateRetryCount;
        return this;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getOperateTimeout() {
        return operateTimeout;
    }

    public int getConnectRetryInterval() {
        return connectRetryInterval;
    }

    public int getConnectRetryCount() {
        return connectRetryCount;
    }
}
