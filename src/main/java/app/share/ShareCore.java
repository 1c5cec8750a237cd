/*
 * Answers QQ and Wx requests that arrive as event objects on the default EventBus, using one
 * session manager, one Wx auth manager and one share helper. init must run first: it builds the
 * instance, which registers itself on the bus, and getInstance and both static helper getters
 * throw until then. Query handlers write their answers into the request object they receive; login
 * handlers either report success at once or start a login activity.
 */
package app.share;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zenvevio.glass.common.core.DataCenter;
import com.zenvevio.glass.share.login.QQLoginActivity;
import com.zenvevio.glass.share.login.WxAuthManager;
import com.zenvevio.glass.share.qqshare.QQShareHelper;
import com.zenvevio.glass.wxapi.WXEntryActivity;

import org.greenrobot.eventbus.ThreadMode;

import app.eventbus.EventBus;
import app.eventbus.Subscribe;
import app.model.QzoneShareRequest;
import app.share2.QqShareSession;
import app.util.MiscUtils;
import qq.QqSessionManager;
import log.Logger;
import qq.QqInstallRequest;
import qq.QqLoginRequest;
import qq.QqLogoutRequest;
import qq.QqSessionRequest;
import qq.QqUserInfoRequest;
import request.WxLoginRequest;

public class ShareCore {

    @SuppressLint("StaticFieldLeak")
    private static ShareCore instance;
    private Context appContext;
    private QqSessionManager qqHelper;
    private WxAuthManager wxLoginHelper;
    private QQShareHelper qqShareHelper;

    /**
     * Registers last, so any handler called after registration finds all three helpers set.
     */
    public ShareCore(Context context) {
        this.appContext = context;
        qqHelper = new QqSessionManager(appContext);
        qqShareHelper = new QQShareHelper();
        wxLoginHelper = new WxAuthManager();

        EventBus.getDefault().register(this);
    }

    /**
     * Throws RuntimeException until init has run.
     */
    public static ShareCore getInstance() {
        if (instance == null) {
            throw new RuntimeException("Please init ShareCore first!");
        }

        return instance;
    }

    public static void init(Context context) {
        instance = new ShareCore(context);
        Logger.info("ShareCore", "init share core");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void requestQQLogin(QqLoginRequest loginRequest) {
        // A live session returns early only when a callback exists to take the openId and access
        // token; without one the flow goes on to the login screen.
        if (qqHelper.isLoggedIn()) {
            if (loginRequest.callback != null) {
                loginRequest.callback.onLoginSuccess(qqHelper.getOpenId(),
                        qqHelper.getAccessToken());
                return;
            }
        }

        // The callback is parked on the session manager, then QQLoginActivity starts single-top
        // from the request's context, with showContent as the show_content extra.
        getQqHelper().setLoginCallback(loginRequest.callback);
        Intent intent=new Intent(loginRequest.context, QQLoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("show_content",loginRequest.showContent);
        loginRequest.context.startActivity(intent);
    }

    @Subscribe
    public void requestQQSession(@NonNull QqSessionRequest qqSessionRequest) {
        // Filled in place, whether or not a session exists.
        qqSessionRequest.hasSession = qqHelper.isLoggedIn();
        qqSessionRequest.openId = qqHelper.getOpenId();
        qqSessionRequest.accessToken = qqHelper.getAccessToken();
    }

    @Subscribe
    public void requestQQUserInfo(@NonNull QqUserInfoRequest qqUserInfo) {
        if (!qqHelper.isLoggedIn()) {
            qqUserInfo.success = false;
            return;
        }

        // Stored user info is read as JSON from DataCenter and parsed with Gson into a new object,
        // which complete receives.
        String infoJson = DataCenter.getOperator().getString(275);
        try {
            QqUserInfoRequest storedInfo = MiscUtils.getGson().fromJson(infoJson,
                    QqUserInfoRequest.class);
            storedInfo.success = true;
            qqUserInfo.complete(storedInfo);
        } catch (Exception e) {
            // Any exception, including a null parse result, clears the QQ session and marks the
            // request unsuccessful.
            qqHelper.clearSession();
            qqUserInfo.success = false;
            Logger.error("ShareCore", "can't parse useinfo", e);
        }
    }

    /**
     * weixin login
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void requestWxLogin(WxLoginRequest loginRequest) {
        // A valid access token answers at once and returns even when there is no callback.
        if (wxLoginHelper.isAccessTokenValid()) {
            if (loginRequest.callback != null) {
                loginRequest.callback.onLoginSuccess(wxLoginHelper.getOpenId(),
                        wxLoginHelper.getAccessToken());
            }
            return;
        }
        // The callback becomes a listener before either the refresh or the login screen starts;
        // WXEntryActivity opens only when the refresh token is invalid too.
        wxLoginHelper.addListener(loginRequest.callback);
        if (wxLoginHelper.isRefreshTokenValid()) {
            wxLoginHelper.refreshAccessToken();
            return;
        }
        Intent intent = new Intent(loginRequest.context, WXEntryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        loginRequest.context.startActivity(intent);
    }

    public static QqSessionManager getQqHelper() {
        return ShareCore.getInstance().qqHelper;
    }

    public static WxAuthManager getWxLoginHelper() {
        return ShareCore.getInstance().wxLoginHelper;
    }

    public QQShareHelper getQqShareHelper() {
        return qqShareHelper;
    }

    @Subscribe
    public void requestQQInstallCheck(@NonNull QqInstallRequest checkInstall) {
        checkInstall.installed = qqHelper.isInstalled();
    }

    @Subscribe
    public void requestQQLogout(@NonNull QqLogoutRequest logoutRequest) {
        qqHelper.clearSession();
    }

    /**
     * shareRequest may be null. Each request creates a fresh QqShareSession.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void requestQzoneShare(@Nullable QzoneShareRequest shareRequest){
        // A fresh QqShareSession per request, handed the request even when it is null.
        QqShareSession qqShareSession=new QqShareSession();
        qqShareSession.startShare(shareRequest);
    }
}
