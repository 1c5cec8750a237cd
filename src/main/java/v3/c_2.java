package v3;

import app.eventbus.EventBus;

/**
 * The app's one {@link EventBus} under shrunk names: c() getDefault, j post, n register,
 * p unregister, h isRegistered.
 */
public final class c_2 {
    private static final c_2 INSTANCE = new c_2();

    public static c_2 c() {
        return INSTANCE;
    }

    public void j(Object event) {
        EventBus.getDefault().post(event);
    }

    public void n(Object subscriber) {
        EventBus.getDefault().register(subscriber);
    }

    public void p(Object subscriber) {
        EventBus.getDefault().unregister(subscriber);
    }

    public boolean h(Object subscriber) {
        return EventBus.getDefault().isRegistered(subscriber);
    }
}
