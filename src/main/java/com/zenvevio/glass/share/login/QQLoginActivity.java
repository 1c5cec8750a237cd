/*
 * Runs QQ login and reports the outcome. On create it either starts the Tencent login, or goes
 * straight to fetching user info if the helper already counts as logged in. The login result comes
 * back through onActivityResult to the shared listener. That listener saves the token and session,
 * then fetches user info, and success stores it and notifies the helper's callbacks and the event
 * bus. A cancel, the back key, or any failure shows a toast, tells each callback, and closes the
 * screen.
 */
package com.zenvevio.glass.share.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.zenvevio.glass.common.core.DataCenter;
import com.zenvevio.glass.uibase.activities.BaseActivity;

import org.json.JSONObject;

import java.util.List;

import app.eventbus.EventBus;
import app.share.LayoutIds;
import app.share.ShareCore;
import share.StringIds;
import app.share.ViewIds;

import log.Logger;
import auth.LoginResultEvent;
import qq.QqLoginCallback;

public class QQLoginActivity extends BaseActivity {
    private static final String TAG = "QQLoginActivity";

    /**
     * Taken from the helper in onCreate, before any login call or user info request uses it.
     */
    private Tencent tencent;

    /**
     * One listener serves both the direct login call and the result delivered through
     * onActivityResult.
     */
    private IUiListener uiListener = new IUiListener() {

        @Override
        public void onCancel() {
            onLoginCanceled();
        }

        @Override
        public void onComplete(Object response) {
            Logger.i(TAG, "login complete");
            // A null response is treated as a failure. The cast below assumes every non-null
            // response is a JSONObject.
            if (response == null) {
                onLoginFailed(null);
                return;
            }

            JSONObject jsonResponse = (JSONObject) response;
            // A missing ret field defaults to -1, so a reply without it counts as a failure, not a
            // success.
            int ret = jsonResponse.optInt("ret", -1);
            if (ret == 0) {
                // The token and session are saved before the user info request, which uses the
                // same Tencent instance.
                ShareCore.getQqHelper().saveToken(jsonResponse);
                ShareCore.getQqHelper().saveSession();
                fetchUserInfo();
            } else {
                Logger.i(TAG, "qq login return " + ret);
                onLoginFailed(null);
            }
        }

        @Override
        public void onError(UiError error) {
            Logger.i(TAG, "onError " + error);
            onLoginFailed(null);
        }
    };

    /**
     * finish() only schedules the close, so the steps below still run. The user info is stored
     * first, then the callbacks get the openId and access token, then a LoginResultEvent carrying
     * the user info is posted.
     */
    private void onLoginSuccess(String userInfo) {
        finish();
        DataCenter.getOperator().putString(275, userInfo);
        DataCenter.getOperator().flush();

        List<QqLoginCallback> callbacks = ShareCore.getQqHelper().getCallbacks();
        for (QqLoginCallback c : callbacks) {
            c.onLoginSuccess(tencent.getOpenId(), tencent.getAccessToken());
        }
        LoginResultEvent event = new LoginResultEvent();
        event.success = true;
        event.userInfo = userInfo;
        EventBus.getInstance().post(event);
    }

    private void onLoginCanceled() {
        Logger.i(TAG, "auth canceled");
        showToast(this, getString(StringIds.authCanceled));
        List<QqLoginCallback> callbacks = ShareCore.getQqHelper().getCallbacks();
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
        List<QqLoginCallback> callbacks = ShareCore.getQqHelper().getCallbacks();
        for (QqLoginCallback c : callbacks) {
            c.onFailure();
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 11101: request code of the QQ login
        if (requestCode == 11101) {
            // Only the QQ login request code is routed to the listener. Other results go straight
            // to the parent class.
            Tencent.onActivityResultData(requestCode, resultCode, data, uiListener);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.loginLayout);
        // With the extra absent the default is false, so the content layout and tips stay hidden.
        boolean showContent = getIntent().getBooleanExtra("show_content", false);
        if (showContent) {
            findViewById(ViewIds.contentLayout).setVisibility(View.VISIBLE);
            findViewById(ViewIds.contentTips).setVisibility(View.VISIBLE);
        }
        tencent = ShareCore.getQqHelper().getTencent();
        // A logged-in user skips the login UI, but still goes through the user info fetch before
        // success is reported.
        if (!ShareCore.getQqHelper().isLoggedIn()) {
            tencent.login(this, "get_simple_userinfo", uiListener);
        } else {
            fetchUserInfo();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and treated as a cancel, so callbacks hear onCancel instead of
        // the screen just closing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onLoginCanceled();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * On success the emitted value becomes the stored user info. Any error goes to onLoginFailed,
     * which logs the throwable.
     */
    private void fetchUserInfo() {
        ShareCore.getQqHelper().requestUserInfo(tencent)
            .subscribe((userInfo) -> onLoginSuccess(userInfo),
                (e) -> onLoginFailed(e));
    }

    private void showToast(Activity activity, String text) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }
}
