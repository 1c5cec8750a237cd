/*
 * Checked exception that pairs an integer code with an optional cause, kept in its own field that
 * getCause and toString use.
 */
package app.error;

public class ErrorCodeException extends Exception {

    private int code;
    private Throwable cause;

    public ErrorCodeException(int code){
        super();
        this.code = code;
    }

    @Override
    public String toString() {
        // No message is passed to super, so getMessage returns null and code 404 prints as "null
        // (404)". The cause-only constructor leaves code at 0.
        String msg = getMessage() + " (" + code + ")";
        if (cause != null) msg += " - " + cause.toString();
        return  msg;
    }

    public ErrorCodeException(int code, Throwable cause){
        super();
        this.code = code;
        this.cause = cause;
    }

    public ErrorCodeException(Throwable cause) {
        super();
        this.cause = cause;
    }

    @Override
    public Throwable getCause() {
        return cause;
    }
}
