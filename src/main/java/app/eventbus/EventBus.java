/*
 * Reflection-based publish/subscribe bus. register scans the subscriber's class chain for
 * annotated methods and indexes them by event type and by subscriber under the bus lock. post
 * works out the event's class, superclasses and interfaces when eventInheritance is on. For each
 * matching subscription it then calls the method directly or hands it to the main, background or
 * async poster according to the ThreadMode. Queued deliveries come back through
 * invokeSubscriber(PendingPost), which skips subscriptions that unregister has deactivated.
 */
package app.eventbus;

import android.os.Looper;
import android.util.Log;

import org.greenrobot.eventbus.ThreadMode;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

/**
 * The app's one event bus. Subscribers are public one-argument methods carrying {@link Subscribe}
 * or an annotation that carries it. A POSTING subscriber runs inside post, so the poster can read
 * what it filled in; MAIN runs at once on the main thread, otherwise through the main looper.
 */
public class EventBus {
    private static final String TAG = "EventBus";
    /**
     * Volatile so the double-checked lazy creation in getDefault publishes a fully built bus.
     */
    private static volatile EventBus defaultInstance;

    /**
     * The lists for each type are copy-on-write so post can iterate them outside the lock while
     * register and unregister change them.
     */
    private final Map<Class<?>, CopyOnWriteArrayList<SubscriberMethod>> subscriptionsByEventType = new HashMap<>();
    private final Map<Object, List<SubscriberMethod>> subscriptionsBySubscriber = new HashMap<>();
    /**
     * Caches the type hierarchy of each event class after its first computation; it is guarded by
     * its own lock, not the bus lock.
     */
    private final Map<Class<?>, List<Class<?>>> eventTypesCache = new HashMap<>();

    private final EventBusConfig config;
    private final HandlerPoster mainPoster;
    private final BackgroundPoster backgroundPoster;
    private final AsyncPoster asyncPoster;

    public static EventBus getDefault() {
        if (defaultInstance == null) {
            synchronized (EventBus.class) {
                if (defaultInstance == null) {
                    defaultInstance = new EventBus(new EventBusConfig());
                }
            }
        }
        return defaultInstance;
    }

    public static EventBus getInstance() {
        return getDefault();
    }

    /**
     * Only for the alias classes; every name uses the default bus.
     */
    protected EventBus() {
        this(new EventBusConfig());
    }

    EventBus(EventBusConfig config) {
        this.config = config;
        mainPoster = new HandlerPoster(this, Looper.getMainLooper(), 10);
        backgroundPoster = new BackgroundPoster(this);
        asyncPoster = new AsyncPoster(this);
    }

    public void register(Object subscriber) {
        // Reflection runs before the lock is taken; it throws when no subscriber method exists,
        // and then nothing is registered.
        List<SubscriberMethod> found = findSubscriberMethods(subscriber);
        synchronized (this) {
            // Registering the same object twice throws, so unregister must come first.
            if (subscriptionsBySubscriber.containsKey(subscriber)) {
                throw new EventBusException("Subscriber " + subscriber.getClass() + " already registered");
            }
            for (SubscriberMethod subscription : found) {
                CopyOnWriteArrayList<SubscriberMethod> subscriptions = subscriptionsByEventType.get(subscription.eventType);
                if (subscriptions == null) {
                    subscriptions = new CopyOnWriteArrayList<>();
                    subscriptionsByEventType.put(subscription.eventType, subscriptions);
                }
                // New subscriptions go at the end of the list, so delivery for each event type
                // follows registration order.
                subscriptions.add(subscription);
            }
            subscriptionsBySubscriber.put(subscriber, found);
        }
    }

    public synchronized boolean isRegistered(Object subscriber) {
        return subscriptionsBySubscriber.containsKey(subscriber);
    }

    public synchronized void unregister(Object subscriber) {
        List<SubscriberMethod> subscribed = subscriptionsBySubscriber.remove(subscriber);
        if (subscribed == null) {
            Log.w(TAG, "Subscriber to unregister was not registered before: " + subscriber.getClass());
            return;
        }
        for (SubscriberMethod subscription : subscribed) {
            // Clearing active makes deliveries already queued on a poster for this subscriber be
            // dropped in invokeSubscriber.
            subscription.active = false;
            subscriptionsByEventType.get(subscription.eventType).remove(subscription);
        }
    }

    public void post(Object event) {
        // The posting thread is checked once per post and used for every subscription.
        boolean isMainThread = Looper.getMainLooper() == Looper.myLooper();
        boolean found = false;
        for (Class<?> eventType : eventTypesOf(event.getClass())) {
            CopyOnWriteArrayList<SubscriberMethod> subscriptions;
            synchronized (this) {
                // Only the lookup holds the lock; iteration runs over a copy-on-write snapshot, so
                // registering or unregistering during delivery does not change this post.
                subscriptions = subscriptionsByEventType.get(eventType);
            }
            if (subscriptions == null) {
                continue;
            }
            // Types come in the order eventTypesOf built them. For B extends A implements I, that
            // is B, I, A, then A's interfaces, then Object.
            for (SubscriberMethod subscription : subscriptions) {
                found = true;
                postToSubscription(subscription, event, isMainThread);
            }
        }
        if (!found && config.logNoSubscriberMessages) {
            Log.d(TAG, "No subscribers registered for event " + event.getClass());
        }
    }

    ExecutorService getExecutorService() {
        return config.executorService;
    }

    void invokeSubscriber(PendingPost pendingPost) {
        Object event = pendingPost.event;
        SubscriberMethod subscription = pendingPost.subscriber;
        // Event and subscription are read before the PendingPost is recycled for reuse.
        PendingPost.recycle(pendingPost);
        if (subscription.active) {
            invokeSubscriber(subscription, event);
        }
    }

    private void postToSubscription(SubscriberMethod subscription, Object event, boolean isMainThread) {
        switch (subscription.threadMode) {
            // POSTING runs on the poster's thread before post returns.
            case POSTING:
                invokeSubscriber(subscription, event);
                break;
            case MAIN:
                if (isMainThread) {
                    invokeSubscriber(subscription, event);
                } else {
                    mainPoster.enqueue(subscription, event);
                }
                break;
            // MAIN_ORDERED always queues, even on the main thread, so it runs after post returns.
            case MAIN_ORDERED:
                mainPoster.enqueue(subscription, event);
                break;
            // BACKGROUND runs inline off the main thread and is queued only when posted from the
            // main thread.
            case BACKGROUND:
                if (isMainThread) {
                    backgroundPoster.enqueue(subscription, event);
                } else {
                    invokeSubscriber(subscription, event);
                }
                break;
            case ASYNC:
                asyncPoster.enqueue(subscription, event);
                break;
        }
    }

    private void invokeSubscriber(SubscriberMethod subscription, Object event) {
        try {
            subscription.method.invoke(subscription.subscriber, event);
        } catch (InvocationTargetException e) {
            if (config.throwSubscriberException) {
                throw new EventBusException("Invoking subscriber failed", e.getCause());
            }
            if (config.logSubscriberExceptions) {
                Log.e(TAG, "Could not dispatch event: " + event.getClass() + " to subscribing class "
                        + subscription.subscriber.getClass(), e.getCause());
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Unexpected exception", e);
        }
    }

    private List<Class<?>> eventTypesOf(Class<?> eventClass) {
        // Without inheritance only the exact class is matched, and nothing is cached.
        if (!config.eventInheritance) {
            List<Class<?>> types = new ArrayList<>();
            types.add(eventClass);
            return types;
        }
        synchronized (eventTypesCache) {
            List<Class<?>> types = eventTypesCache.get(eventClass);
            if (types == null) {
                types = new ArrayList<>();
                for (Class<?> clazz = eventClass; clazz != null; clazz = clazz.getSuperclass()) {
                    types.add(clazz);
                    addInterfaces(types, clazz.getInterfaces());
                }
                eventTypesCache.put(eventClass, types);
            }
            return types;
        }
    }

    private static void addInterfaces(List<Class<?>> types, Class<?>[] interfaces) {
        for (Class<?> type : interfaces) {
            // The contains check skips an interface reached twice, such as one extended by two
            // others, and keeps its own interfaces from being walked again.
            if (!types.contains(type)) {
                types.add(type);
                addInterfaces(types, type.getInterfaces());
            }
        }
    }

    private List<SubscriberMethod> findSubscriberMethods(Object subscriber) {
        List<SubscriberMethod> found = new ArrayList<>();
        Set<String> signatures = new HashSet<>();
        for (Class<?> clazz = subscriber.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            String name = clazz.getName();
            // Scanning stops at platform classes, so their methods and everything above them are
            // never considered.
            if (name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("android.")) {
                break;
            }
            for (Method method : clazz.getDeclaredMethods()) {
                ThreadMode threadMode = subscribeThreadMode(method);
                if (threadMode == null) {
                    continue;
                }
                int modifiers = method.getModifiers();
                // Annotated methods that are not public, or that are static, abstract, bridge,
                // synthetic or not single-argument, are skipped, or rejected when
                // strictMethodVerification is on.
                if ((modifiers & Modifier.PUBLIC) == 0 || (modifiers & (Modifier.STATIC | Modifier.ABSTRACT)) != 0
                        || method.isBridge() || method.isSynthetic() || method.getParameterTypes().length != 1) {
                    if (config.strictMethodVerification) {
                        throw new EventBusException(name + "." + method.getName()
                                + " is a subscriber method but not public, non-static, with one parameter");
                    }
                    continue;
                }
                // A method overridden in a subclass is registered once.
                if (signatures.add(method.getName() + '>' + method.getParameterTypes()[0].getName())) {
                    // The subclass is scanned first, so when both versions carry the annotation,
                    // the subclass's thread mode is the one kept.
                    found.add(new SubscriberMethod(subscriber, method, threadMode));
                }
            }
        }
        if (found.isEmpty()) {
            throw new EventBusException("Subscriber " + subscriber.getClass()
                    + " and its super classes have no public methods with a subscribe annotation");
        }
        return found;
    }

    /**
     * Accepts Subscribe itself or one level of meta-annotation; an annotation type that carries
     * Subscribe must declare a threadMode() returning a ThreadMode.
     */
    private static ThreadMode subscribeThreadMode(Method method) {
        for (Annotation annotation : method.getAnnotations()) {
            Class<? extends Annotation> type = annotation.annotationType();
            if (type == Subscribe.class) {
                return ((Subscribe) annotation).threadMode();
            }
            if (type.isAnnotationPresent(Subscribe.class)) {
                try {
                    return (ThreadMode) type.getMethod("threadMode").invoke(annotation);
                } catch (ReflectiveOperationException e) {
                    throw new EventBusException("Subscribe annotation " + type + " has no threadMode", e);
                }
            }
        }
        // Null marks a method that is not a subscriber.
        return null;
    }
}
