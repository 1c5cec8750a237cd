/*
 * Delivers queued posts on the given Looper's thread. enqueue adds a post and sends a message only
 * when no delivery pass is pending. handleMessage drains the queue, yielding back to the looper
 * once a pass has run for maxMillisInLoop. handlerActive, set under this object's lock, records
 * whether a pass is pending.
 */
package app.eventbus;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

final class HandlerPoster extends Handler {

    private final PendingPostQueue queue;
    private final int maxMillisInLoop;
    private final EventBus eventBus;

    private boolean handlerActive;

    HandlerPoster(EventBus eventBus, Looper looper, int maxMillisInLoop) {
        super(looper);
        this.eventBus = eventBus;
        this.maxMillisInLoop = maxMillisInLoop;
        queue = new PendingPostQueue();
    }

    /**
     * 发送事件
     */
    void enqueue(SubscriberMethod subscriber, Object event) {
        PendingPost pendingPost = PendingPost.obtainPendingPost(subscriber, event);
        synchronized (this) {
            queue.enqueue(pendingPost);
            if (!handlerActive) {
                handlerActive = true;
                if (!sendMessage(obtainMessage())) {
                    throw new EventBusException("Could not send handler message");
                }
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        boolean rescheduled = false;
        try {
            //关键代码，单次处理时长不能超过maxMillisInLoop
            long started = SystemClock.uptimeMillis();
            while (true) {
                PendingPost pendingPost = queue.poll();
                if (pendingPost == null) {
                    // Rechecked under the lock, where enqueue also runs, so a post added after the
                    // first poll is not left behind while handlerActive turns false.
                    synchronized (this) {
                        pendingPost = queue.poll();
                        if (pendingPost == null) {
                            handlerActive = false;
                            return;
                        }
                    }
                }
                eventBus.invokeSubscriber(pendingPost);
                long timeInMethod = SystemClock.uptimeMillis() - started;
                // With maxMillisInLoop 10, posts taking 4, 4 and 3 ms reach 11, so a new message
                // is sent and this pass returns.
                if (timeInMethod >= maxMillisInLoop) {
                    if (!sendMessage(obtainMessage())) {
                        throw new EventBusException("Could not send handler message");
                    }
                    rescheduled=true;
                    return;
                }

            }

        } finally {
            // Stays true only when a follow-up message was sent; an empty queue or a subscriber's
            // throw leaves it false, so the next enqueue sends a message.
            handlerActive = rescheduled;
        }
    }
}
