/*
 * A mutable request holder whose three fields are set together in the constructor; callback
 * receives the login outcome.
 */
package qq;

import android.app.Activity;

/**
 * Asks ShareCore for a QQ login; showContent shows the explanatory content on the login screen.
 */
public class QqLoginRequest {
    public Activity context;
    public boolean showContent;
    public QqLoginCallback callback;

    public QqLoginRequest(Activity context, boolean showContent, QqLoginCallback callback) {
        this.context = context;
        this.showContent = showContent;
        this.callback = callback;
    }
}
