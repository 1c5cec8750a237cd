/*
 * Holds bus settings as package-private fields with their defaults, creatable only inside this
 * package. Every config starts on one static cached thread pool, so configs that keep the default
 * share its threads.
 */
package app.eventbus;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import index.SubscriptionInfo;

public class EventBusConfig {

    private static final ExecutorService DEFAULT_EXECUTOR = Executors.newCachedThreadPool();

    boolean eventInheritance = true;
    boolean strictMethodVerification;
    boolean ignoreGeneratedIndex;

    boolean logSubscriberExceptions = true;
    boolean logNoSubscriberMessages = true;
    boolean sendSubscriberExceptionEvent = true;
    boolean sendNoSubscriberEvent = true;
    boolean throwSubscriberException;

    List<SubscriptionInfo> subscriberIndexes;
    ExecutorService executorService = DEFAULT_EXECUTOR;

    EventBusConfig() {
    }
}
