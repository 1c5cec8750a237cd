/*
 * A bus class with statics only; the private constructor below means no instance is ever created
 * from outside it.
 */
package eventbus;

import app.eventbus.EventBus;

/**
 * The app's one {@link EventBus} under the name its callers use ({@code getDefault()} and
 * {@code getInstance()} return the same bus).
 */
public class AppEventBus extends EventBus {
    private AppEventBus() {
    }
}
