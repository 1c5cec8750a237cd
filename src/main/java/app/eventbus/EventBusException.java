/*
 * Unchecked, so callers need not declare it; the two-argument constructor keeps the underlying
 * cause.
 */
package app.eventbus;

/**
 * Thrown for subscriber set-up and delivery failures.
 */
public class EventBusException extends RuntimeException {

    public EventBusException(String message) {
        super(message);
    }

    public EventBusException(String message, Throwable cause) {
        super(message, cause);
    }
}
