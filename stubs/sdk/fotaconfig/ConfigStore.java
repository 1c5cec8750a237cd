package fotaconfig;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the FOTA SDK's key store: device credentials and the FOTA cloud address ("server_url"). */
public class ConfigStore {
    public static final String deviceIdKey = "deviceId";
    public static final String serverUrlKey = "server_url";

    private static final Map<String, String> values = new HashMap<>();

    public static synchronized void put(String key, String value) {
        values.put(key, value);
    }

    public static synchronized String get(String key) {
        return values.get(key);
    }
}
