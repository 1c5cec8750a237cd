/*
 * Keeps device registrations and releases in two maps that every handler and public method reaches
 * under the instance lock. Each HTTP context runs through handle, which passes an IOException on
 * and wraps any other exception in one. A release's deltaId is its 1-based position at the time it
 * was added, so "/rom/delta-2" serves the second release added. A check skips releases whose
 * version is not above the request's, keeps the highest left for the model, and compares versions
 * with compareVersions, which treats a missing or empty part as 0: "1.2" and "1.2.0" compare as
 * equal.
 */
package fotacloud;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import glasses.GlassSystemSide;
import host.LocalHttpServer;

/**
 * Stands in for the FOTA cloud: keeps device registrations and firmware releases on 127.0.0.1,
 * answers a check with the newest release above the device's version (1000), 2101 when the device
 * is current, 2001 for unknown credentials, and serves the ROM files.
 */
public class FotaCloudServer extends LocalHttpServer {
    private final Map<String, String> devices = new HashMap<>();
    private final List<Release> releases = new ArrayList<>();

    public FotaCloudServer() throws IOException {
        server.createContext("/register", exchange -> handle(exchange, this::register));
        server.createContext("/check", exchange -> handle(exchange, this::check));
        server.createContext("/rom/", exchange -> handle(exchange, this::rom));
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addDevice(String deviceId, String deviceSecret) {
        devices.put(deviceId, deviceSecret);
    }

    public synchronized boolean hasDevice(String deviceId) {
        return devices.containsKey(deviceId);
    }

    /** Publishes a ROM for a model; returns its MD5. */
    public synchronized String addRelease(String model, String versionName, byte[] rom) {
        Release release = new Release();
        release.model = model;
        release.versionName = versionName;
        release.rom = rom;
        release.deltaId = "delta-" + (releases.size() + 1);
        release.md5 = GlassSystemSide.md5(rom);
        releases.add(release);
        return release.md5;
    }

    private synchronized void register(HttpExchange exchange) throws Exception {
        String id = UUID.randomUUID().toString();
        String secret = UUID.randomUUID().toString();
        devices.put(id, secret);
        reply(exchange, 200, null, json(new JSONObject().put("deviceId", id).put("deviceSecret", secret)));
    }

    private synchronized void check(HttpExchange exchange) throws Exception {
        JSONObject request = new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        String secret = devices.get(request.optString("deviceId"));
        if (secret == null || !secret.equals(request.optString("deviceSecret"))) {
            reply(exchange, 200, null, json(new JSONObject().put("status", 2001)));
            return;
        }
        Release newest = null;
        for (Release release : releases) {
            if (release.model.equals(request.optString("model"))
                    && compareVersions(release.versionName, request.optString("version")) > 0
                    && (newest == null || compareVersions(release.versionName, newest.versionName) > 0)) {
                newest = release;
            }
        }
        if (newest == null) {
            reply(exchange, 200, null, json(new JSONObject().put("status", 2101)));
            return;
        }
        reply(exchange, 200, null, json(new JSONObject().put("status", 1000)
                .put("url", url() + "/rom/" + newest.deltaId).put("deltaId", newest.deltaId)
                .put("md5", newest.md5).put("size", newest.rom.length).put("versionName", newest.versionName)));
    }

    private synchronized void rom(HttpExchange exchange) throws Exception {
        String deltaId = exchange.getRequestURI().getPath().substring("/rom/".length());
        for (Release release : releases) {
            if (release.deltaId.equals(deltaId)) {
                reply(exchange, 200, null, release.rom);
                return;
            }
        }
        reply(exchange, 404, null, new byte[0]);
    }

    private static void handle(HttpExchange exchange, Handler handler) throws IOException {
        try {
            handler.handle(exchange);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    /** Compares dotted version names number by number ("1.10" is above "1.9"). */
    static int compareVersions(String a, String b) {
        String[] left = a.split("\\D+");
        String[] right = b.split("\\D+");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            long l = i < left.length && !left[i].isEmpty() ? Long.parseLong(left[i]) : 0;
            long r = i < right.length && !right[i].isEmpty() ? Long.parseLong(right[i]) : 0;
            if (l != r) {
                return Long.compare(l, r);
            }
        }
        return 0;
    }

    private static byte[] json(JSONObject object) {
        return object.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static class Release {
        String model;
        String versionName;
        String deltaId;
        String md5;
        byte[] rom;
    }
}
