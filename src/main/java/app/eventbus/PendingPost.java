/*
 * Recycles post objects through one static pool shared by every caller. obtainPendingPost reuses
 * the most recently recycled instance or creates one, and recycle clears a post and returns it,
 * keeping at most 10000 pooled.
 */
package app.eventbus;

import java.util.ArrayList;
import java.util.List;

/**
 * Post一个待消耗的Event 并标识 可重复消耗的
 */
final class PendingPost {
    private final static List<PendingPost> pool = new ArrayList<PendingPost>();

    Object event;
    SubscriberMethod subscriber;
    PendingPost next;

    private PendingPost(Object event, SubscriberMethod subscriber) {
        this.event = event;
        this.subscriber = subscriber;
    }

    static PendingPost obtainPendingPost(SubscriberMethod subscriber, Object event) {
        synchronized (pool) {
            int size = pool.size();
            if (size > 0) {
                // A reused post gets all three fields reset, including next, so no stale link
                // survives.
                PendingPost pendingPost = pool.remove(size - 1);
                pendingPost.event = event;
                pendingPost.subscriber = subscriber;
                pendingPost.next = null;
                return pendingPost;
            }
        }
        return new PendingPost(event, subscriber);
    }

    static void recycle(PendingPost pendingPost) {
        // Cleared before pooling so pooled posts hold no event or subscriber.
        pendingPost.event = null;
        pendingPost.subscriber = null;
        pendingPost.next = null;
        synchronized (pool) {
            // Don't let the pool grow indefinitely
            if (pool.size() < 10000) {
                pool.add(pendingPost);
            }
        }
    }
}
