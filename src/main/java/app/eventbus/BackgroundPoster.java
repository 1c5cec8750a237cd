package app.eventbus;

import android.util.Log;

/**
 *  背景发布
 */
final class BackgroundPoster implements Runnable {

    private final PendingPostQueue queue;
    private final EventBus eventBus;

    /**
     * True while a run is scheduled or active. Only one run drains the queue at a time, so events
     * are delivered in order.
     */
    private volatile boolean executionStarted;

    BackgroundPoster(EventBus eventBus) {
        this.eventBus = eventBus;
        queue = new PendingPostQueue();
    }

    public void enqueue(SubscriberMethod subscriber, Object event) {
        PendingPost pendingPost = PendingPost.obtainPendingPost(subscriber, event);
        synchronized (this) {
            queue.enqueue(pendingPost);
            if (!executionStarted) {
                executionStarted = true;
                eventBus.getExecutorService().execute(this);
            }
        }
    }

    @Override
    public void run() {
        boolean drained = false;
        try {
            try {
                while (true) {
                    // Waits up to 1000 ms for more posts before giving up the thread.
                    PendingPost pendingPost = queue.poll(1000);
                    if (pendingPost == null) {
                        synchronized (this) {
                            // Check again, this time in synchronized
                            pendingPost = queue.poll();
                            if (pendingPost == null) {
                                executionStarted = false;
                                drained = true;
                                return;
                            }
                        }
                    }
                    eventBus.invokeSubscriber(pendingPost);
                }
            } catch (InterruptedException e) {
                Log.w("Event", Thread.currentThread().getName() + " was interruppted", e);
            }
        } finally {
            // Cleared on interrupt or a subscriber's throw, so the next enqueue schedules a new run.
            // A drained run cleared it under the lock, where an enqueue may have set it again since.
            if (!drained) executionStarted = false;
        }
    }

}
