/*
 * Keeps a write-behind map. get and put work on the in-memory map under the object lock, and put
 * also records the change in a key-ordered pending set and schedules one delayed batch on the
 * handler's looper. writeBatch takes the pending set under the lock, then calls the writer outside
 * the lock: preWrite, then write for each entry in first-change order, then flush. flush(boolean)
 * cancels the delayed run and writes at once, either on the looper thread or posted to it.
 */
package app.config.storage;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Values are read from and put into memory at once; the changed entries reach the writer in one
 * batch on the looper, writeDelayMs after the first unwritten change or when flushed.
 */
public class WriteBehindCache<K, V> {

    public interface CacheWriter<K, V> {
        /**
         * Opens a batch.
         */
        boolean preWrite();

        void write(WriteBehindCache<K, V> cache, Entry<K, V> entry);

        /**
         * Ends the batch.
         */
        void flush();
    }

    public static class Entry<K, V> {
        /**
         * 1 put, 2 remove.
         */
        public final int type;
        public final K key;
        public final V value;

        Entry(int type, K key, V value) {
            this.type = type;
            this.key = key;
            this.value = value;
        }
    }

    private final Map<K, V> values = new HashMap<>();
    /**
     * A LinkedHashMap keeps each key's slot from its first pending change; a later put for the
     * same key replaces the entry in that slot, so only the latest value is written.
     */
    private final Map<K, Entry<K, V>> unwritten = new LinkedHashMap<>();
    private final CacheWriter<K, V> writer;
    private final Handler handler;
    private final long writeDelayMs;
    /**
     * A single Runnable instance lets removeCallbacks in flush cancel the scheduled run.
     */
    private final Runnable writeTask = this::writeBatch;

    public WriteBehindCache(CacheWriter<K, V> writer, Looper looper, long writeDelayMs) {
        this.writer = writer;
        this.handler = new Handler(looper);
        this.writeDelayMs = writeDelayMs;
    }

    /**
     * Null when the key has not been read or put yet.
     */
    public synchronized V get(K key) {
        return values.get(key);
    }

    public void put(K key, V value) {
        boolean first;
        synchronized (this) {
            values.put(key, value);
            // Only the put that turns the pending set from empty to non-empty schedules a run. For
            // example, with a 1000 ms delay, puts at 0 ms and 300 ms both go out in the batch at
            // 1000 ms.
            first = unwritten.isEmpty();
            unwritten.put(key, new Entry<>(1, key, value));
        }
        // The post happens outside the lock, so the looper thread can take the lock in writeBatch
        // without waiting on a caller.
        if (first) {
            handler.postDelayed(writeTask, writeDelayMs);
        }
    }

    /**
     * Writes the unwritten entries now; with wait, returns only after they are written.
     */
    public void flush(boolean wait) {
        handler.removeCallbacks(writeTask);
        // On the looper thread the batch is written directly, because posting and then waiting
        // there would block the very thread that has to run it.
        if (Looper.myLooper() == handler.getLooper()) {
            writeBatch();
        } else if (!wait) {
            handler.post(writeTask);
        } else {
            CountDownLatch written = new CountDownLatch(1);
            handler.post(() -> {
                writeBatch();
                written.countDown();
            });
            // An interrupt does not stop the wait; it is remembered and restored afterwards, so
            // the caller still sees it once the write has finished.
            boolean interrupted = false;
            while (true) {
                try {
                    written.await();
                    break;
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void writeBatch() {
        List<Entry<K, V>> batch;
        synchronized (this) {
            // Copying and clearing under the lock means puts made during the write start a new
            // pending set and schedule a new run.
            batch = new ArrayList<>(unwritten.values());
            unwritten.clear();
        }
        if (batch.isEmpty()) {
            return;
        }
        writer.preWrite();
        for (Entry<K, V> entry : batch) {
            writer.write(this, entry);
        }
        writer.flush();
    }
}
