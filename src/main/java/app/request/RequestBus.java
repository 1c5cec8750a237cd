/*
 * Listeners sit in per-name lists under the instance lock; register skips a listener already in
 * the list, and unregister leaves an emptied list in place.
 */
package app.request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import events.BaseEvent;

/**
 * Synchronous requests keyed by name: send runs, on the caller's thread, the listeners
 * registered under request.name, so the sender reads the answer right after send returns.
 */
public class RequestBus {
    private static final RequestBus INSTANCE = new RequestBus();

    private final Map<String, List<RequestListener>> listeners = new HashMap<>();

    public static RequestBus getInstance() {
        return INSTANCE;
    }

    protected RequestBus() {
    }

    public synchronized void register(String name, RequestListener listener) {
        List<RequestListener> named = listeners.get(name);
        if (named == null) {
            named = new ArrayList<>();
            listeners.put(name, named);
        }
        if (!named.contains(listener)) {
            named.add(listener);
        }
    }

    public synchronized void unregister(String name, RequestListener listener) {
        List<RequestListener> named = listeners.get(name);
        if (named != null) {
            named.remove(listener);
        }
    }

    public void send(BaseEvent request) {
        List<RequestListener> named;
        synchronized (this) {
            named = listeners.get(request.name);
            if (named == null) {
                return;
            }
            // The list is copied under the lock and the listeners are called outside it, so a
            // listener may register or unregister mid-send without breaking the loop.
            named = new ArrayList<>(named);
        }
        for (RequestListener listener : named) {
            // The first true wins: with A, B and C registered and B returning true, C never sees
            // the request.
            if (listener.onRequest(request)) {
                return;
            }
        }
    }
}
