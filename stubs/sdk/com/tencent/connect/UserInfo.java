// Stand-in for the QQ open SDK (com.tencent.connect), which Maven Central does not serve.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers get_user_info for the stand-in QQ account, on the main thread like the SDK.
 */
public class UserInfo {
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(final IUiListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!token.isSessionValid()) {
                listener.onError(new UiError(100030, "token invalid", null));
                return;
            }
            try {
                // This stub answers without a network call and sends only ret, msg and nickname.
                // The real get_user_info also returns gender and avatar URLs.
                listener.onComplete(new JSONObject().put("ret", 0).put("msg", "")
                        .put("nickname", Tencent.ACCOUNT_NICKNAME));
            } catch (JSONException e) {
                listener.onError(new UiError(-4, e.getMessage(), null));
            }
        });
    }
}
