/*
 * An empty marker event with no fields; posting it is the whole request.
 */
package qq;

public class QqLogoutRequest {
}
