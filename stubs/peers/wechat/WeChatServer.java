package wechat;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import host.LocalHttpServer;

/**
 * Stands in for the WeChat OAuth server (api.weixin.qq.com) on 127.0.0.1: it issues login codes to
 * the WeChat app stand-in and exchanges them (once) for tokens at /sns/oauth2/access_token;
 * /sns/oauth2/refresh_token renews an access token.
 */
public class WeChatServer extends LocalHttpServer {
    private final String appId;
    private final String appSecret;
    private final String openId = UUID.randomUUID().toString().replace("-", "");
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();

    public WeChatServer(String appId, String appSecret) throws IOException {
        this.appId = appId;
        this.appSecret = appSecret;
        server.createContext("/sns/oauth2/", this::handle);
    }

    public void stop() {
        server.stop(0);
    }

    public String openId() {
        return openId;
    }

    /** A login code for the signed-in WeChat user, as the WeChat app gets it. */
    public synchronized String issueCode(String forAppId) {
        String code = UUID.randomUUID().toString().replace("-", "");
        // In this stub a code never expires and is dropped only when it is exchanged. The real
        // WeChat server also takes each code only once, but only within about five minutes of
        // issuing it.
        codes.put(code, forAppId);
        return code;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        JSONObject reply;
        try {
            synchronized (this) {
                reply = exchange.getRequestURI().getPath().endsWith("/access_token") ? accessToken(query) : refresh(query);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        reply(exchange, 200, null, reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject accessToken(Map<String, String> query) throws JSONException {
        if (!appId.equals(query.get("appid")) || !appSecret.equals(query.get("secret"))) {
            return new JSONObject().put("errcode", 40125).put("errmsg", "invalid appsecret");
        }
        if (!"authorization_code".equals(query.get("grant_type")) || !appId.equals(codes.remove(query.get("code")))) {
            return new JSONObject().put("errcode", 40029).put("errmsg", "invalid code");
        }
        return newToken(UUID.randomUUID().toString());
    }

    private JSONObject refresh(Map<String, String> query) throws JSONException {
        if (!appId.equals(query.get("appid")) || !refreshTokens.containsKey(query.get("refresh_token"))) {
            return new JSONObject().put("errcode", 40030).put("errmsg", "invalid refresh_token");
        }
        return newToken(query.get("refresh_token"));
    }

    private JSONObject newToken(String refreshToken) throws JSONException {
        // In this stub a refresh token stays valid for as long as the server runs. Real WeChat
        // refresh tokens expire after about thirty days.
        refreshTokens.put(refreshToken, openId);
        return new JSONObject().put("access_token", UUID.randomUUID().toString()).put("expires_in", 7200)
                .put("refresh_token", refreshToken).put("openid", openId).put("scope", "snsapi_userinfo");
    }
}
