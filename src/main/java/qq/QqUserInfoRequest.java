/*
 * Carries user-info results; complete copies the nickname from a parsed instance and takes that
 * instance's success flag as hasUserInfo.
 */
package qq;

/**
 * Filled in by ShareCore during the post; the stored QQ user-info JSON is parsed into this class.
 */
public class QqUserInfoRequest {
    public boolean success;
    public boolean hasUserInfo;
    public String nickname;

    public void complete(QqUserInfoRequest info) {
        nickname = info.nickname;
        hasUserInfo = info.success;
    }
}
