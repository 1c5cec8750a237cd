/*
 * Mutable event that reports whether a login succeeded, together with the user info text.
 */
package auth;

public class LoginResultEvent {
    public boolean success;
    public String userInfo;
}
