/*
 * Pairs the Activity that starts the login with the QqLoginCallback handed to it; both fields stay
 * public and mutable.
 */
package request;

import android.app.Activity;

import qq.QqLoginCallback;

/**
 * Asks ShareCore for a WeChat login.
 */
public class WxLoginRequest {
    public Activity context;
    public QqLoginCallback callback;

    public WxLoginRequest(Activity context, QqLoginCallback callback) {
        this.context = context;
        this.callback = callback;
    }
}
