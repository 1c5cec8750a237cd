/*
 * An immutable bind result whose three fields are fixed once in the constructor; success true
 * normally goes with reason 0.
 */
package events;

/**
 * Outcome of a bind. reason is the failure code (0 on success); alreadyBound carries the
 * glasses' has_password flag.
 */
public class BindResult {
    public final boolean success;
    public final int reason;
    public final boolean alreadyBound;

    public BindResult(boolean success, int reason, boolean alreadyBound) {
        this.success = success;
        this.reason = reason;
        this.alreadyBound = alreadyBound;
    }
}
