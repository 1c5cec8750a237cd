/*
 * Manages the QQ login session through a Tencent SDK instance. The constructor restores a saved
 * session from key 276. After a login, saveToken loads the new token into the SDK and saveSession
 * persists it. clearSession logs out and wipes both stored keys. The expiry is kept locally as an
 * absolute time in milliseconds, because the SDK is given only a relative "expires in" seconds
 * string.
 */
package qq;

import android.content.Context;

import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.zenvevio.glass.R;
import com.zenvevio.glass.common.core.DataCenter;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.eventbus.EventBus;
import rx.Observable;

/**
 * Holds the QQ login through the QQ SDK. The session (open id, access token, expiry) is kept as
 * JSON under DataCenter key 276, the user info under 275. QqSessionInfoEvent is posted when the
 * user info has arrived and when the session is cleared.
 */
public class QqSessionManager {
    private final Context context;
    private final String appId;
    private final Tencent tencent;
    private QqLoginCallback loginCallback;
    /**
     * Absolute expiry in epoch milliseconds, derived from the SDK's relative seconds and written
     * to the saved session JSON.
     */
    private long expiresAt;

    public QqSessionManager(Context context) {
        this.context = context;
        appId = context.getString(R.string.qq_app_id);
        tencent = Tencent.createInstance(appId, context);
        // Passing null clears the key, so a null here means no saved session and the SDK starts
        // logged out.
        String saved = DataCenter.getOperator().getString(276);
        if (saved != null) {
            try {
                JSONObject json = new JSONObject(saved);
                expiresAt = json.getLong("expires_at");
                tencent.setOpenId(json.getString("openid"));
                // The SDK wants seconds remaining, recomputed from the stored absolute time; an
                // expiry one hour ahead gives "3600", and a past expiry gives a negative value.
                tencent.setAccessToken(json.getString("access_token"),
                        String.valueOf((expiresAt - System.currentTimeMillis()) / 1000));
            } catch (JSONException e) {
                // A saved entry that cannot be parsed, or lacks a field, is wiped so the next
                // start does not fail the same way.
                DataCenter.getOperator().putString(276, null);
            }
        }
    }

    public boolean isLoggedIn() {
        // Validity is judged by the SDK from the token and expiry loaded into it, not from
        // expiresAt.
        return tencent.isSessionValid();
    }

    public String getOpenId() {
        return tencent.getOpenId();
    }

    public String getAccessToken() {
        return tencent.getAccessToken();
    }

    /** QZone identifies the user by the open id of the QQ login. */
    public String getUin() {
        return tencent.getOpenId();
    }

    public String getAppId() {
        return appId;
    }

    public boolean isInstalled() {
        return tencent.isQQInstalled(context);
    }

    public void setLoginCallback(QqLoginCallback callback) {
        // Only one callback is held; setting another replaces it, and null clears it.
        loginCallback = callback;
    }

    public List<QqLoginCallback> getCallbacks() {
        // Returns a new list of zero or one callbacks, so a caller can iterate it without a null
        // check.
        List<QqLoginCallback> callbacks = new ArrayList<>();
        if (loginCallback != null) {
            callbacks.add(loginCallback);
        }
        return callbacks;
    }

    public void saveToken(JSONObject loginJson) {
        tencent.setOpenId(loginJson.optString("openid"));
        // optLong gives 0 when expires_in is missing, which sets expiresAt to now and leaves the
        // session already expired.
        long expiresIn = loginJson.optLong("expires_in");
        tencent.setAccessToken(loginJson.optString("access_token"), String.valueOf(expiresIn));
        // For example, expires_in 3600 gives the current time plus 3,600,000 ms; nothing is stored
        // until saveSession is called.
        expiresAt = System.currentTimeMillis() + expiresIn * 1000;
    }

    public void saveSession() {
        try {
            // Stores exactly the three fields the constructor reads back: openid, access_token and
            // expires_at.
            DataCenter.getOperator().putString(276, new JSONObject().put("openid", getOpenId())
                    .put("access_token", getAccessToken()).put("expires_at", expiresAt).toString());
        } catch (JSONException e) {
            DataCenter.getOperator().putString(276, null);
        }
    }

    public void clearSession() {
        // Logging out of the SDK first means isLoggedIn is false by the time subscribers handle
        // the event posted below.
        tencent.logout(context);
        DataCenter.getOperator().putString(276, null);
        // Key 275 holds the user info; it is cleared together with the session so no stale
        // nickname remains.
        DataCenter.getOperator().putString(275, null);
        EventBus.getDefault().post(new QqSessionInfoEvent());
    }

    public Tencent getTencent() {
        return tencent;
    }

    /**
     * Emits the user info JSON (with "nickname") on the main thread.
     */
    public Observable<String> requestUserInfo(Tencent tencent) {
        // Observable.create is lazy: every subscription sends its own user info request, and
        // nothing is sent until something subscribes.
        return Observable.create(subscriber -> new UserInfo(context, tencent.getQQToken())
                .getUserInfo(new IUiListener() {
                    @Override
                    public void onComplete(Object response) {
                        // The SDK's JSON response is passed on as its string form, in a single
                        // item followed by completion.
                        subscriber.onNext(response.toString());
                        subscriber.onCompleted();
                        // The subscriber has stored the user info by now.
                        EventBus.getDefault().post(new QqSessionInfoEvent());
                    }

                    @Override
                    public void onError(UiError error) {
                        // SDK errors and a cancel both end the stream with onError, so a
                        // subscriber handles both through its error path.
                        subscriber.onError(new Exception(String.valueOf(error)));
                    }

                    @Override
                    public void onCancel() {
                        subscriber.onError(new Exception("user info canceled"));
                    }
                }));
    }
}
