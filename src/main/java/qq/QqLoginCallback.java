/*
 * Every method has an empty default body, so an outcome a subclass does not override is simply
 * dropped.
 */
package qq;

/**
 * Outcome of a QQ (or WeChat) login. Subclasses override only the outcomes they care about.
 */
public abstract class QqLoginCallback {

    public void onLoginSuccess(String openId, String accessToken) {
    }

    public void onCancel() {
    }

    public void onFailure() {
    }
}
