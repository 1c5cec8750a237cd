package fotamodel;

import android.text.TextUtils;

import org.json.JSONObject;

import fota.FotaManager;
import fotaconfig.ConfigStore;

/**
 * Stand-in for the FOTA SDK's device registration: takes the stored credentials, or asks the FOTA
 * cloud for new ones when none are stored.
 */
public class DeviceCredentials {
    private static final DeviceCredentials instance = new DeviceCredentials();

    public volatile String deviceId;
    public volatile String deviceSecret;

    public static DeviceCredentials getInstance() {
        return instance;
    }

    public void register() {
        FotaManager.execute(() -> {
            String id = ConfigStore.get(ConfigStore.deviceIdKey);
            String secret = ConfigStore.get("deviceSecret");
            if (TextUtils.isEmpty(id) || TextUtils.isEmpty(secret)) {
                try {
                    JSONObject reply = FotaManager.post("/register", new JSONObject());
                    id = reply.getString("deviceId");
                    secret = reply.getString("deviceSecret");
                    ConfigStore.put(ConfigStore.deviceIdKey, id);
                    ConfigStore.put("deviceSecret", secret);
                } catch (Exception e) {
                    return;
                }
            }
            deviceId = id;
            deviceSecret = secret;
        });
    }
}
