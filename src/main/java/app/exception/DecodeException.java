package app.exception;

import java.io.IOException;

/**
 * Exception type for problems during decoding, optionally carrying the
 * location where the problem was found.
 */
public class DecodeException extends IOException
{
    protected Location location;

    protected DecodeException(String message, Location location,
                              Throwable cause)
    {
        // The cause is set only when one is given, so a null cause leaves initCause still callable
        // later.
        super(message);
        if (cause != null) {
            initCause(cause);
        }
        this.location = location;
    }

    protected DecodeException(String message, Location location)
    {
        // Same as the three-argument form with no cause.
        this(message, location, null);
    }

    public Location getLocation() {
        return location;
    }

    /**
     * This method may be used to see additional detail of this exception, if
     * available.
     *<p>
     * Default implementation always returns null.
     */
    protected String getDetail() {
        return null;
    }


    /**
     * Appends the detail and the location, when present, to the message.
     */
    @Override
    public String getMessage()
    {
        String msg = super.getMessage();
        if (msg == null) {
            // A null message becomes "N/A", so any appended detail or location still has a prefix.
            msg = "N/A";
        }
        Location loc = getLocation();
        String detail = getDetail();
        if (loc != null || detail != null) {
            // either have just location, or location+detail
            StringBuilder sb = new StringBuilder(100);
            sb.append(msg);
            if (detail != null) {
                // Detail is appended with no separator, so a subclass must supply its own leading
                // spacing.
                sb.append(detail);
            }
            if (loc != null) {
                // The location goes on its own line, as in "msg\n at <location>".
                sb.append('\n');
                sb.append(" at ");
                sb.append(loc.toString());
            }
            msg = sb.toString();
        }
        return msg;
    }

    @Override
    public String toString() { return getClass().getName() + ": " + getMessage(); }
}
