package qzone;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import host.LocalHttpServer;
import live.IngestServer;

/**
 * Stands in for QZone (h5.qzone.qq.com) on 127.0.0.1: the slice upload of pictures and videos
 * (control request, slices appended in order, file checked against its MD5 or SHA-1 and stored,
 * a broken-off upload resumed at the bytes received)
 * and the live rooms (open one for a QQ user, hand back its RTMP push URL on the ingest, close it).
 */
public class QzoneServer extends LocalHttpServer {
    /** A stored upload: the bytes, its description and, for a video cover, the video's session. */
    public static class StoredFile {
        public byte[] data;
        public String description;
        public String videoSession;
        public String session;
    }

    private static class Upload {
        String checksum;
        boolean sha1;
        long length;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        StoredFile file = new StoredFile();
    }

    /** The received length at which the next slice fails, once, as a broken-off upload; -1 for none. */
    public volatile long breakAt = -1;
    private final int sliceSize;
    private final IngestServer ingest;
    private final Map<String, Upload> uploads = new HashMap<>();
    private final Map<String, StoredFile> stored = new HashMap<>();
    private final Map<String, String> rooms = new HashMap<>();

    public QzoneServer(int sliceSize) throws IOException {
        this.sliceSize = sliceSize;
        ingest = new IngestServer();
        server.createContext("/webapp/json/sliceUpload/", this::handle);
        server.createContext("/webapp/json/liveRoom/", this::handle);
    }

    public void stop() throws IOException {
        server.stop(0);
        ingest.stop();
    }

    public IngestServer ingest() {
        return ingest;
    }

    /** The stored file with this MD5 (pictures) or SHA-1 (videos), or null. */
    public synchronized StoredFile file(String checksum) {
        return stored.get(checksum);
    }

    /** Open rooms: room id to title. */
    public synchronized Map<String, String> rooms() {
        return new HashMap<>(rooms);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JSONObject reply;
        try {
            JSONObject body = new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            synchronized (this) {
                if (path.contains("/FileBatchControl/")) {
                    reply = control(body.getJSONArray("control_req").getJSONObject(0));
                } else if (path.contains("/FileUpload")) {
                    reply = slice(body);
                } else if (path.endsWith("/create")) {
                    reply = openRoom(body);
                } else if (path.endsWith("/close")) {
                    reply = closeRoom(body);
                } else {
                    reply = error(-1, "unknown command");
                }
            }
        } catch (JSONException | RuntimeException e) {
            reply = error(-2, "bad request: " + e.getMessage());
        }
        reply(exchange, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject control(JSONObject req) throws JSONException {
        JSONObject token = req.getJSONObject("token");
        if (token.optString("data").isEmpty() || !token.optString("ext_key").equals(req.optString("uin"))) {
            return error(-100, "not logged in");
        }
        String checksum = req.getString("checksum");
        JSONObject data = new JSONObject().put("offset", 0).put("slice_size", sliceSize);
        if (stored.containsKey(checksum)) {
            return ok(data.put("flag", 1).put("session", stored.get(checksum).session));
        }
        for (Map.Entry<String, Upload> pending : uploads.entrySet()) {
            if (pending.getValue().checksum.equals(checksum)) {
                // an upload that broke off goes on after the bytes already received
                return ok(data.put("offset", pending.getValue().data.size()).put("flag", 0)
                        .put("session", pending.getKey()));
            }
        }
        Upload upload = new Upload();
        upload.checksum = checksum;
        upload.sha1 = "1".equals(req.optString("check_type"));
        upload.length = Long.parseLong(req.getString("file_len"));
        JSONObject biz = req.optJSONObject("biz_req");
        if (biz != null) {
            upload.file.description = biz.optString("sPicDesc", null);
            JSONObject ext = biz.optJSONObject("stExtendInfo");
            JSONObject params = ext == null ? null : ext.optJSONObject("mapParams");
            upload.file.videoSession = params == null ? null : params.optString("vid", null);
        }
        String session = UUID.randomUUID().toString();
        upload.file.session = session;
        uploads.put(session, upload);
        return ok(data.put("flag", 0).put("session", session));
    }

    private JSONObject slice(JSONObject req) throws JSONException {
        Upload upload = uploads.get(req.getString("session"));
        if (upload == null) {
            return error(-200, "no such session");
        }
        if (Long.parseLong(req.getString("offset")) != upload.data.size()) {
            return error(-201, "offset out of order");
        }
        if (upload.data.size() == breakAt) {
            breakAt = -1;
            return error(-203, "upload broken off");
        }
        byte[] bytes = Base64.getDecoder().decode(req.getString("data"));
        upload.data.write(bytes, 0, bytes.length);
        if (upload.data.size() < upload.length) {
            return ok(new JSONObject().put("flag", 0));
        }
        uploads.remove(req.getString("session"));
        byte[] data = upload.data.toByteArray();
        if (!upload.checksum.equalsIgnoreCase(digest(upload.sha1 ? "SHA-1" : "MD5", data))) {
            return error(-202, "checksum mismatch");
        }
        upload.file.data = data;
        stored.put(upload.checksum, upload.file);
        return ok(new JSONObject().put("flag", 1));
    }

    private JSONObject openRoom(JSONObject req) throws JSONException {
        if (req.optString("token").isEmpty() || req.optString("uin").isEmpty()) {
            return error(-100, "not logged in");
        }
        String room = UUID.randomUUID().toString();
        rooms.put(room, req.optString("title"));
        return ok(new JSONObject().put("room_id", room)
                .put("push_url", ingest.address("live") + "/" + ingest.newStreamKey()));
    }

    private JSONObject closeRoom(JSONObject req) throws JSONException {
        return rooms.remove(req.optString("room_id")) == null ? error(-300, "no such room") : ok(new JSONObject());
    }

    private static JSONObject ok(JSONObject data) throws JSONException {
        return new JSONObject().put("ret", 0).put("data", data);
    }

    private static JSONObject error(int ret, String msg) {
        try {
            return new JSONObject().put("ret", ret).put("msg", msg);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String digest(String algorithm, byte[] data) {
        try {
            return String.format("%0" + (algorithm.equals("MD5") ? 32 : 40) + "x",
                    new BigInteger(1, MessageDigest.getInstance(algorithm).digest(data)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
