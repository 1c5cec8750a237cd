/*
 * Adds nothing to EventBus; the private constructor stops code outside this class from creating
 * one.
 */
package app.eventbus;

/**
 * The app's one {@link EventBus} under the name its callers use ({@code getDefault()} and
 * {@code getInstance()} return the same bus).
 */
public class EventDispatcher extends EventBus {
    private EventDispatcher() {
    }
}
