/*
 * Wraps LruCache at its default size of one per entry, so maxSize counts entries.
 */
package app.gallery.cache;

import android.util.LruCache;

/**
 * LRU cache of at most maxSize entries. The listener hears of every entry pushed out.
 */
public class MemoryCache<K, V> {
    final LruCache<K, V> cache;

    public interface MemoryCacheListener<K, V> {
        void onEvicted(K key, V value);
    }

    public MemoryCache(int maxSize, final MemoryCacheListener<K, V> listener) {
        cache = new LruCache<K, V>(maxSize) {
            @Override
            protected void entryRemoved(boolean evicted, K key, V oldValue, V newValue) {
                // Size-limit trims and evictAll, and so clear, pass evicted as true; remove and
                // put over an existing key pass false, and the listener stays silent.
                if (evicted && listener != null) {
                    listener.onEvicted(key, oldValue);
                }
            }
        };
    }

    public boolean contains(K key) {
        // Uses get, so a check also marks the entry as recently used.
        return cache.get(key) != null;
    }

    public V get(K key) {
        return cache.get(key);
    }

    public void remove(K key) {
        cache.remove(key);
    }

    public void put(K key, V value) {
        cache.put(key, value);
    }

    public void clear() {
        cache.evictAll();
    }
}
