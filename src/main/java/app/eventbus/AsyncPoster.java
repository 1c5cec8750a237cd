/*
 * Runs each posted event on the bus's executor. enqueue queues one pending post and schedules this
 * runnable once for it, so each run polls a single post and passes it to invokeSubscriber; an
 * empty queue throws.
 */
package app.eventbus;

/**
 * 当前任务以及当前线程在异步线程池中运行
 */
class AsyncPoster implements Runnable {

    private final EventBus eventBus;
    private final PendingPostQueue queue;

    AsyncPoster(EventBus eventBus) {
        this.eventBus = eventBus;
        queue = new PendingPostQueue();
    }

    public void enqueue(SubscriberMethod subscriber, Object event) {
        PendingPost pendingPost = PendingPost.obtainPendingPost(subscriber, event);
        queue.enqueue(pendingPost);
        eventBus.getExecutorService().execute(this);
    }

    @Override
    public void run() {
        PendingPost pendingPost = queue.poll();
        if(pendingPost == null) {
            throw new IllegalStateException("No pending post available");
        }
        eventBus.invokeSubscriber(pendingPost);
    }

}
