/*
 * Keeps the Weixin login token and the callbacks that wait for a login or refresh. The constructor
 * loads a token saved earlier as JSON, and saveToken replaces it in memory and in storage. An auth
 * request goes out through a shared, registered API instance, and the reply comes back through
 * handleIntent to the given handler. refreshAccessToken renews the access token over HTTP. Each
 * outcome is delivered once to the listeners waiting at that time, because drainListeners empties
 * the list as it hands it out.
 */
package com.zenvevio.glass.share.login;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zenvevio.glass.common.core.DataCenter;

import app.common.AppProperties;
import app.net.ApiClient;
import share.StringIds;
import app.util.MiscUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;
import org.json.JSONObject;
import qq.QqLoginCallback;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.QueryMap;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class WxAuthManager {
    /**
     * Null when nothing is stored or after saveToken(null). The getters and validity checks then
     * report null or false.
     */
    private AuthToken authToken;
    /**
     * Guarded by its own monitor. It is only read by copying it out in drainListeners.
     */
    private final List<QqLoginCallback> listeners;

    public WxAuthManager() {
        final String data = DataCenter.getOperator().getString(281);
        authToken = null;
        // A null or empty stored string leaves authToken null, with no JSON parsing.
        if (!TextUtils.isEmpty(data)) {
            authToken = MiscUtils.getGson().fromJson(data, AuthToken.class);
        }
        listeners = new ArrayList<>();
    }

    // Expiry in seconds from now, shortened by a five-minute margin
    public static long computeExpireTime(long delta) {
        // Returns an absolute time in epoch seconds, not a duration. For example, with now =
        // 1,000,000 s and delta = 7,200, it gives 1,000,000 + 7,200 − 300 = 1,006,900.
        return TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
            + delta
            - TimeUnit.MINUTES.toSeconds(5);
    }

    public void addListener(QqLoginCallback listener) {
        // A null listener is ignored, so drained callbacks are never null.
        if (listener != null) {
            synchronized (listeners) {
                listeners.add(listener);
            }
        }
    }

    public String getOpenId() {
        return authToken == null ? null : authToken.openId;
    }

    public String getAccessToken() {
        return authToken == null ? null : authToken.accessToken;
    }

    private interface WxRefreshApi {
        @GET("https://api.weixin.qq.com/sns/oauth2/refresh_token")
        @Headers("Cache-Control: no-cache")
        Observable<ResponseBody> refreshToken(@QueryMap Map<String, String> parameters);
    }

    /**
     * Renews the access token with the refresh token, which keeps its expiry; the listeners then
     * hear the outcome.
     */
    public void refreshAccessToken() {
        // Needs a stored token, because reading authToken.refreshToken with none throws
        // NullPointerException. isRefreshTokenValid checks for that case.
        final Map<String, String> params = new HashMap<>();
        params.put("appid", AppProperties.getInstance().getContext().getString(StringIds.wxAppId));
        params.put("grant_type", "refresh_token");
        params.put("refresh_token", authToken.refreshToken);
        // The request runs on the IO scheduler, and both the success and the error handler run on
        // the main thread.
        ApiClient.getInstance().createService(WxRefreshApi.class)
            .refreshToken(params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::handleRefreshResponse, (err) -> {
                for (QqLoginCallback c : drainListeners()) {
                    c.onFailure();
                }
            });
    }

    /**
     * The new token is only saved after every field parses. A missing key, a bad number or a read
     * error tells the drained listeners onFailure and keeps the old token.
     */
    private void handleRefreshResponse(ResponseBody response) {
        final AuthToken token = new AuthToken();
        try {
            final JSONObject jsonObject = new JSONObject(response.string());
            token.openId = jsonObject.getString("openid");
            token.accessToken = jsonObject.getString("access_token");
            token.accessTokenExpireTime = computeExpireTime(jsonObject.getInt("expires_in"));
            token.refreshToken = jsonObject.getString("refresh_token");
            // The refresh reply's expiry is not used for the refresh token. The earlier refresh
            // expiry is carried over.
            token.refreshTokenExpireTime = authToken.refreshTokenExpireTime;
        } catch (Exception err) {
            for (QqLoginCallback c : drainListeners()) {
                c.onFailure();
            }
            return;
        }
        saveToken(token);
        // Listeners are notified after saveToken, so a listener that calls getAccessToken sees the
        // new value.
        for (QqLoginCallback c : drainListeners()) {
            c.onLoginSuccess(token.openId, token.accessToken);
        }
    }

    // Returns the registered listeners and clears the list
    public List<QqLoginCallback> drainListeners() {
        synchronized (listeners) {
            // The copy is made under the lock and returned, so callbacks run outside it. A
            // listener that registers during a callback waits for the next outcome.
            final ArrayList<QqLoginCallback> copy = new ArrayList<>(listeners);
            listeners.clear();
            return copy;
        }
    }

    public void sendAuthRequest() {
        final SendAuth.Req request = new SendAuth.Req();
        // The reply arrives as an intent later, so it must go through handleIntent to an
        // IWXAPIEventHandler.
        request.scope = "snsapi_userinfo";
        request.state = "login";
        WxApiHolder.INSTANCE.getApi().sendReq(request);
    }

    public void saveToken(AuthToken authToken) {
        // Passing null clears the in-memory token and writes a null string to storage, which the
        // constructor then reads as "no token".
        this.authToken = authToken;
        String data = null;
        if (authToken != null) {
            data = MiscUtils.getGson().toJson(authToken);
        }
        DataCenter.getOperator().putString(281,
            data);
    }

    public void handleIntent(Intent intent, IWXAPIEventHandler eventHandler) {
        WxApiHolder.INSTANCE.getApi().handleIntent(intent, eventHandler);
    }

    public boolean isAccessTokenValid() {
        // Compares the current epoch second against the stored expiry. Since that expiry already
        // has five minutes taken off, the token counts as expired five minutes before the server's
        // limit.
        return (authToken != null) && (System.currentTimeMillis() / 1000 < authToken.accessTokenExpireTime);

    }

    public boolean isRefreshTokenValid() {
        return (authToken != null) && (System.currentTimeMillis() / 1000 < authToken.refreshTokenExpireTime);
    }

    /**
     * The instance is created on first use of INSTANCE, and class initialization runs that once,
     * even if several threads reach it.
     */
    private static class WxApiHolder {
        private static final WxApiHolder INSTANCE = new WxApiHolder();

        private IWXAPI api;

        private WxApiHolder() {
            final Context context = AppProperties.getInstance().getContext();
            final String appId = context.getString(StringIds.wxAppId);
            this.api = WXAPIFactory.createWXAPI(context, appId, true);
            // The app is registered under the same app id that the API instance was created with,
            // before any request is sent.
            this.api.registerApp(appId);
        }

        private IWXAPI getApi() {
            return api;
        }
    }

}
