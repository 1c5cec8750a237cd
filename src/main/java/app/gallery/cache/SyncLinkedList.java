/*
 * A LinkedList whose add, size and "Safe" methods synchronize on one private lock. Each Safe
 * method checks size or membership and then changes the list under that same lock, so the check
 * and the change happen together. Other inherited methods are not wrapped.
 */
package app.gallery.cache;

import java.util.LinkedList;

public class SyncLinkedList<E> extends LinkedList<E> {
    /**
     * The zero-length array serves only as the monitor object.
     */
    final byte[] lock = new byte[0];

    public boolean containsSafe(E item) {
        synchronized (lock) {
            return super.contains(item);
        }
    }

    @Override
    public boolean add(E item) {
        synchronized (lock) {
            return super.add(item);
        }
    }

    public E pollSafe() {
        synchronized (lock) {
            if (size() > 0) {
                return super.poll();
            }
            return null;
        }
    }

    public void removeFirstSafe() {
        synchronized (lock) {
            if (size() > 0) {
                super.removeFirst();
            }
        }
    }

    public void removeSafe(E item) {
        synchronized (lock) {
            // containsSafe takes the same lock again on this thread, which Java monitors allow
            // because they are reentrant.
            if (containsSafe(item)) {
                super.remove(item);
            }
        }
    }

    @Override
    public int size() {
        synchronized (lock) {
            return super.size();
        }
    }
}
