package youtube;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import host.LocalHttpServer;
import live.IngestServer;

/**
 * Stands in for the YouTube Data API v3 (www.googleapis.com) on 127.0.0.1: liveBroadcasts insert,
 * bind and transition, liveStreams insert (each stream gets a key on the RTMP ingest), for callers
 * with an OAuth bearer token.
 */
public class YouTubeServer extends LocalHttpServer {
    private final IngestServer ingest;
    private final Map<String, JSONObject> broadcasts = new HashMap<>();
    private final Map<String, JSONObject> streams = new HashMap<>();

    public YouTubeServer() throws IOException {
        ingest = new IngestServer();
        server.createContext("/youtube/v3/", this::handle);
    }

    public void stop() throws IOException {
        server.stop(0);
        ingest.stop();
    }

    public IngestServer ingest() {
        return ingest;
    }

    /** The broadcast with this id (snippet, status, contentDetails), or null. */
    public synchronized JSONObject broadcast(String id) {
        return broadcasts.get(id);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        int status = 200;
        JSONObject reply;
        try {
            // This stub accepts any non-empty bearer token. The real API checks the token and its
            // OAuth scopes, and answers 401 for one it does not accept.
            if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7) {
                status = 401;
                reply = error(401, "authError", "Invalid Credentials");
            } else {
                String path = exchange.getRequestURI().getPath().substring("/youtube/v3/".length());
                String body = new String(readAll("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                        ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody()), StandardCharsets.UTF_8);
                synchronized (this) {
                    // This stub ignores the part parameter and always returns the whole resource.
                    // The real API requires part and returns only the parts it names.
                    if (path.equals("liveBroadcasts")) {
                        reply = insert(broadcasts, new JSONObject(body), "youtube#liveBroadcast");
                        reply.put("status", reply.optJSONObject("status") == null ? new JSONObject() : reply.getJSONObject("status"));
                        reply.getJSONObject("status").put("lifeCycleStatus", "created");
                    } else if (path.equals("liveStreams")) {
                        reply = insert(streams, new JSONObject(body), "youtube#liveStream");
                        JSONObject cdn = reply.optJSONObject("cdn") == null ? new JSONObject() : reply.getJSONObject("cdn");
                        cdn.put("ingestionInfo", new JSONObject().put("ingestionAddress", ingest.address("live2"))
                                .put("streamName", ingest.newStreamKey()));
                        reply.put("cdn", cdn);
                    } else if (path.equals("liveBroadcasts/bind") && broadcasts.containsKey(query.get("id"))
                            && streams.containsKey(query.get("streamId"))) {
                        reply = broadcasts.get(query.get("id"));
                        JSONObject details = reply.optJSONObject("contentDetails") == null ? new JSONObject() : reply.getJSONObject("contentDetails");
                        reply.put("contentDetails", details.put("boundStreamId", query.get("streamId")));
                    } else if (path.equals("liveBroadcasts/transition") && broadcasts.containsKey(query.get("id"))) {
                        reply = broadcasts.get(query.get("id"));
                        // This stub sets any broadcastStatus it is given, without checks. The real
                        // API allows only the testing, live and complete steps in order, requires
                        // an active bound stream, and rejects other moves with errors such as
                        // invalidTransition.
                        reply.getJSONObject("status").put("lifeCycleStatus", query.get("broadcastStatus"));
                    } else {
                        status = 404;
                        reply = error(404, "notFound", "Not Found");
                    }
                }
            }
        } catch (JSONException e) {
            status = 400;
            reply = error(400, "parseError", String.valueOf(e.getMessage()));
        }
        reply(exchange, status, "application/json; charset=UTF-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject insert(Map<String, JSONObject> into, JSONObject resource, String kind) throws JSONException {
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 11);
        resource.put("id", id).put("kind", kind);
        into.put(id, resource);
        return resource;
    }

    private static JSONObject error(int code, String reason, String message) {
        try {
            JSONObject error = new JSONObject().put("code", code).put("message", message)
                    .put("errors", new org.json.JSONArray().put(new JSONObject().put("reason", reason).put("message", message)));
            return new JSONObject().put("error", error);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
