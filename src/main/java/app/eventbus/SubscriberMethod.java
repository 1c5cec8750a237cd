/*
 * Built once per subscribe method, pairing it with its object; the event type is the method's
 * first parameter type, which delivery matches posted events against.
 */
package app.eventbus;

import org.greenrobot.eventbus.ThreadMode;

import java.lang.reflect.Method;

/**
 * One subscriber object with one of its subscribe methods.
 */
final class SubscriberMethod {
    final Object subscriber;
    final Method method;
    final ThreadMode threadMode;
    final Class<?> eventType;
    /**
     * Cleared on unregister, so posts already queued for this subscriber are dropped.
     */
    volatile boolean active = true;

    SubscriberMethod(Object subscriber, Method method, ThreadMode threadMode) {
        this.subscriber = subscriber;
        this.method = method;
        this.threadMode = threadMode;
        // Needs at least one parameter; a method with none throws ArrayIndexOutOfBoundsException
        // here.
        this.eventType = method.getParameterTypes()[0];
        // Subscribers may be non-public (nested) classes.
        method.setAccessible(true);
    }
}
