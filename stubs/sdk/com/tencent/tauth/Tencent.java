// Stand-in for the QQ open SDK (com.tencent.tauth), which Maven Central does not serve: login
// completes at once for the QQ account signed in on this phone.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Tencent {
    /** Nickname of the QQ account the stand-in signs in. */
    public static final String ACCOUNT_NICKNAME = "Glass Tester";
    private static final int REQUEST_LOGIN = 11101;
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";

    private final QQToken token;

    private Tencent(String appId) {
        token = new QQToken(appId);
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    /**
     * Signs in the phone's QQ account: a new access token for 90 days, delivered to listener on
     * the main thread.
     */
    public int login(Activity activity, String scope, final IUiListener listener) {
        // This stub opens no QQ app or web page, so the user never confirms or cancels. The real
        // SDK starts a QQ login and delivers its result through onActivityResultData.
        final JSONObject response = new JSONObject();
        try {
            response.put("ret", 0)
                    .put("openid", UUID.nameUUIDFromBytes((token.getAppId() + ACCOUNT_NICKNAME).getBytes())
                            .toString().replace("-", "").toUpperCase())
                    .put("access_token", UUID.randomUUID().toString().replace("-", "").toUpperCase())
                    .put("expires_in", "7776000");
        } catch (JSONException e) {
            return -1;
        }
        token.setOpenId(response.optString("openid"));
        token.setAccessToken(response.optString("access_token"), response.optString("expires_in"));
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(response));
        return 0;
    }

    /**
     * Hands a login result the QQ app returned (extra "key_response", JSON) to listener.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_LOGIN) {
            return false;
        }
        if (resultCode == Activity.RESULT_CANCELED || data == null) {
            listener.onCancel();
            return true;
        }
        try {
            listener.onComplete(new JSONObject(data.getStringExtra("key_response")));
        } catch (JSONException | NullPointerException e) {
            listener.onError(new UiError(-4, "bad login response", String.valueOf(e.getMessage())));
        }
        return true;
    }

    public boolean isQQInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isSessionValid() {
        return token.isSessionValid();
    }

    public String getOpenId() {
        return token.getOpenId();
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    public String getAccessToken() {
        return token.getAccessToken();
    }

    public void setAccessToken(String accessToken, String expiresInSeconds) {
        token.setAccessToken(accessToken, expiresInSeconds);
    }

    public QQToken getQQToken() {
        return token;
    }

    public void logout(Context context) {
        token.setOpenId(null);
        token.setAccessToken(null, "0");
    }
}
