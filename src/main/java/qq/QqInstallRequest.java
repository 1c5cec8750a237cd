/*
 * installed starts false and stays false if nobody answers the post.
 */
package qq;

/**
 * Filled in by ShareCore during the post.
 */
public class QqInstallRequest {
    public boolean installed;
}
