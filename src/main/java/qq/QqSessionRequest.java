/*
 * Holds whether a session exists and, when one does, its open id and access token.
 */
package qq;

/**
 * Filled in by ShareCore during the post.
 */
public class QqSessionRequest {
    public boolean hasSession;
    public String openId;
    public String accessToken;
}
