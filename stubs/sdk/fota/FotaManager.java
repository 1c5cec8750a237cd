package fota;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import fotacallback.FotaListener;
import app.net.HostSettings;
import fotaerror.FotaException;
import fotamodel.DeviceCredentials;
import fotamodel.FotaUpgradeInfo;

/**
 * Stand-in for the FOTA SDK's client: asks the FOTA cloud whether a newer firmware exists for the
 * device it was given. The cloud is reached through the host setting "host.fota.example.com"
 * (app.net.HostSettings). Requests run one at a time, in order.
 */
public class FotaManager {
    /** Reported when the cloud cannot be reached or answers nonsense. */
    public static final int ERROR_NETWORK = -1;

    private static final String CLOUD = "https://fota.example.com";

    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    private static boolean enabled;
    private static String version, oem, model, platform, deviceType, mid;

    public static void init(Context context) throws FotaException {
        if (context == null) {
            throw new FotaException("context is null");
        }
    }

    public static void setEnabled(boolean enabled) {
        FotaManager.enabled = enabled;
    }

    public static void setDeviceInfo(String version, String oem, String model, String platform, String deviceType) {
        FotaManager.version = version;
        FotaManager.oem = oem;
        FotaManager.model = model;
        FotaManager.platform = platform;
        FotaManager.deviceType = deviceType;
    }

    public static void setMid(String mid) {
        FotaManager.mid = mid;
    }

    public static void checkVersion(FotaListener listener) {
        execute(() -> {
            if (!enabled) {
                listener.onError(ERROR_NETWORK);
                return;
            }
            JSONObject reply;
            try {
                JSONObject request = new JSONObject()
                        .put("deviceId", DeviceCredentials.getInstance().deviceId)
                        .put("deviceSecret", DeviceCredentials.getInstance().deviceSecret)
                        .put("mid", mid).put("version", version).put("oem", oem)
                        .put("model", model).put("platform", platform).put("deviceType", deviceType);
                reply = post("/check", request);
            } catch (Exception e) {
                listener.onError(ERROR_NETWORK);
                return;
            }
            int status = reply.optInt("status", ERROR_NETWORK);
            if (status != 1000) {
                listener.onError(status);
                return;
            }
            FotaUpgradeInfo info = new FotaUpgradeInfo();
            info.url = reply.optString("url");
            info.deltaId = reply.optString("deltaId");
            info.md5 = reply.optString("md5");
            info.size = reply.optLong("size");
            info.versionName = reply.optString("versionName");
            listener.onSuccess(info);
        });
    }

    public static void execute(Runnable task) {
        worker.execute(task);
    }

    /** Posts a JSON body to the FOTA cloud and returns its JSON answer. */
    public static JSONObject post(String path, JSONObject body) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(HostSettings.resolve(CLOUD + path)).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int n;
                while ((n = in.read(chunk)) != -1) {
                    buffer.write(chunk, 0, n);
                }
                return new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }
}
