package fotaconfig;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the FOTA SDK's key store: the device credentials. */
public class ConfigStore {
    public static final String deviceIdKey = "deviceId";

    private static final Map<String, String> values = new HashMap<>();

    public static synchronized void put(String key, String value) {
        values.put(key, value);
    }

    public static synchronized String get(String key) {
        return values.get(key);
    }
}
