/*
 * An abstract Weixin login screen that also handles the SDK's events. On create it sends the auth
 * request. The SDK reply comes back as a new intent, which is passed to the auth manager and then
 * to onResp. A successful reply's code is exchanged over HTTP for a token. That token is saved in
 * the manager, and the drained listeners get the open id and access token. A cancel, a denial, the
 * back key or any failure shows a toast, tells the drained listeners, and closes the screen.
 */
package com.zenvevio.glass.share.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import app.net.ApiClient;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.zenvevio.glass.uibase.activities.BaseActivity;

import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.QueryMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import app.share.LayoutIds;
import app.share.ShareCore;
import share.StringIds;
import app.share.ViewIds;

import log.Logger;
import qq.QqLoginCallback;

public abstract class WxLoginActivity extends BaseActivity implements IWXAPIEventHandler {
    private static final String TAG = "WxLoginActivity";

    private void onLoginCanceled() {
        Logger.i(TAG, "auth canceled");
        showToast(this, getString(StringIds.authCanceled));
        // Draining empties the manager's list, so each waiting listener hears only this cancel and
        // not a later outcome.
        List<QqLoginCallback> callbacks = ShareCore.getWxLoginHelper().drainListeners();
        for (QqLoginCallback c : callbacks) {
            c.onCancel();
        }
        finish();
    }

    private void onLoginFailed(Throwable e) {
        if (e != null) {
            Logger.e(TAG, "on auth failed.", e);
        }
        showToast(this, getString(StringIds.authFailed));
        List<QqLoginCallback> callbacks = ShareCore.getWxLoginHelper().drainListeners();
        for (QqLoginCallback c : callbacks) {
            c.onFailure();
        }
        finish();
    }

    private interface WxTokenApi {
        @GET("https://api.weixin.qq.com/sns/oauth2/access_token")
        @Headers("Cache-Control: no-cache")
        Observable<ResponseBody> requestToken(@QueryMap Map<String, String> parameters);
    }

    /**
     * Sends the app id, the app secret and the one-time code from the auth reply. The reply comes
     * back on the main thread, and an error goes to onLoginFailed.
     */
    private void requestAccessToken(String code) {
        final Map<String, String> params = new HashMap<>();
        params.put("appid", getString(StringIds.wxAppId));
        params.put("secret", getString(StringIds.wxAppSecret));
        params.put("code", code);
        params.put("grant_type", "authorization_code");
        ApiClient.getInstance().createService(WxTokenApi.class)
            .requestToken(params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                (response) -> handleTokenResponse(response),
                (err) -> onLoginFailed(err)
            );
    }

    /**
     * Any missing key, bad number or body read error lands in the catch block, so no token is
     * saved and onLoginFailed runs.
     */
    private void handleTokenResponse(ResponseBody response) {
        try {
            final JSONObject jsonObject = new JSONObject(response.string());
            final AuthToken token = new AuthToken();
            token.openId = jsonObject.getString("openid");
            token.accessToken = jsonObject.getString("access_token");
            token.accessTokenExpireTime = WxAuthManager.computeExpireTime(
                jsonObject.getInt("expires_in")
            );
            token.refreshToken = jsonObject.getString("refresh_token");
            // The refresh expiry is set locally to 30 days, which is 2,592,000 s, minus the
            // five-minute margin. With now = 1,000,000 s that gives 1,000,000 + 2,592,000 − 300 =
            // 3,591,700.
            token.refreshTokenExpireTime = WxAuthManager.computeExpireTime(
                TimeUnit.DAYS.toSeconds(30)
            );
            // The token is saved before the listeners are told, so they can read it back from the
            // manager.
            ShareCore.getWxLoginHelper().saveToken(token);
            final List<QqLoginCallback> callbacks =
                ShareCore.getWxLoginHelper().drainListeners();
            for (QqLoginCallback c : callbacks) {
                c.onLoginSuccess(token.openId, token.accessToken);
            }
            // The screen is only closed here on success. The failure path closes it inside
            // onLoginFailed.
            finish();
        } catch (Exception err) {
            onLoginFailed(err);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.loginLayout);
        final boolean showContent = getIntent().getBooleanExtra("show_content", false);
        if (showContent) {
            findViewById(ViewIds.contentLayout).setVisibility(View.VISIBLE);
            findViewById(ViewIds.contentTips).setVisibility(View.VISIBLE);
        }
        // Only sends the request. The result arrives later through onNewIntent, not as a return
        // value.
        ShareCore.getWxLoginHelper().sendAuthRequest();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onLoginCanceled();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The SDK reads the intent and calls onReq or onResp on this activity.
        ShareCore.getWxLoginHelper().handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        Logger.d(TAG, "[onReq] Weixin req = " + req);
        switch (req.getType()) {
            case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
                Logger.v(TAG, "[onReq] COMMAND_GETMESSAGE_FROM_WX");
                break;

            case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
                Logger.v(TAG, "[onReq] COMMAND_SHOWMESSAGE_FROM_WX");
                break;

            default:
                break;
        }
        // Any incoming request, whatever its type, is logged and then closes the screen.
        finish();
    }

    @Override
    public void onResp(BaseResp baseResp) {
        if (baseResp == null) {
            Logger.w(TAG, "onResp() baseResp == null.");
            // A null response is logged and ignored. The screen stays open and no listener is
            // told.
            return;
        }

        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                // ERR_OK is taken to mean an auth reply, so the cast assumes a SendAuth.Resp.
                final SendAuth.Resp sendAuthResp = (SendAuth.Resp) baseResp;
                requestAccessToken(sendAuthResp.code);
                break;

            case BaseResp.ErrCode.ERR_USER_CANCEL:
                onLoginCanceled();
                break;

            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                // A denial counts as a failure, unlike a user cancel.
                onLoginFailed(null);
                break;

            default:
                // Every other error code is reported as a cancel, not as a failure.
                onLoginCanceled();
                break;
        }
    }

    private void showToast(Activity activity, String text) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }
}
