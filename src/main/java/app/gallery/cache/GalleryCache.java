/*
 * Caches bitmaps by file path at two levels: a memory cache of soft-referenced entries and a
 * DiskCache keyed by the path's hashCode. Putting a memory bitmap notifies the listener registered
 * for that path. Entries evicted from memory have their bitmaps recycled on the ThreadManager
 * background thread. After release, every get returns null and every put or flush does nothing.
 */
package app.gallery.cache;

import android.graphics.Bitmap;

import app.log.Logger;
import app.util.MiscUtils;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;

/**************************************
 * GalleryCache
 **************************************/
public final class GalleryCache implements MemoryCache.MemoryCacheListener<String, GalleryCache.CacheEntry> {

    MemoryCache<String, CacheEntry> memoryCache;
    DiskCache diskCache;
    /**
     * Holds one listener per path; registering again for a path replaces the earlier listener.
     */
    ConcurrentHashMap<String, BitmapListener> listeners = new ConcurrentHashMap<>();

    public GalleryCache(int maxCacheSize, String cacheFolder) {
        initCaches(maxCacheSize, cacheFolder);
    }

    private void initCaches(int maxCacheSize, String cacheFolder) {
        memoryCache = new MemoryCache<>(maxCacheSize, this);
        diskCache = DiskCache.open(new File(cacheFolder));
    }

    /**
     * get Bitmap from memory.
     */
    public Bitmap getMemoryBitmap(String filepath) {
        if (MiscUtils.isEmptyString(filepath)) {
            Logger.warn("GalleryCache", "null filepath");
            return null;
        }

        if (memoryCache == null) {
            return null;
        }

        Bitmap bmp = null;

        // The do-while(false) lets each failed check break straight to the single return.
        do {
            if (!memoryCache.contains(filepath)) {
                break;
            }

            CacheEntry entry = memoryCache.get(filepath);
            if (entry == null) {
                // A key that is present but maps to null is removed, so it reads as a plain miss
                // next time.
                memoryCache.remove(filepath); // avoid shit data
                break;
            }

            bmp = entry.getBitmap();
            // A null here means the soft reference was cleared by the garbage collector, so the
            // stale entry is dropped.
            if (null == bmp) {
                memoryCache.remove(filepath);
                bmp = null;
                break;
            }

            // Recycled bitmaps cannot be drawn, so their entry is removed and the call returns a
            // miss.
            if (bmp.isRecycled()) {
                memoryCache.remove(filepath);
                bmp = null;
            }
        } while (false);

        return bmp;
    }

    /**
     * get Bitmap from disk.
     */
    public Bitmap getDiskBitmap(String filepath) {

        if (diskCache == null)
            return null;

        // Keys are String.hashCode values, so two paths with equal hash codes share one disk
        // entry.
        return diskCache.getBitmap(filepath.hashCode());
    }

    void notifyListener(String filepath, Bitmap bitmap) {
        BitmapListener listener = listeners.get(filepath);
        if (listener != null) {
            // The listener stays registered after it is notified.
            listener.onBitmapReady(filepath, bitmap);
        } else {
            Logger.warn("GalleryCache", "no listener for path:" + filepath);
        }
    }

    public void release() {
        if (memoryCache != null) {
            memoryCache.clear();
            memoryCache = null;
        }

        if (diskCache != null) {
            diskCache.close();
            diskCache = null;
        }
    }

    public void putDiskBitmap(String filepath, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }

        if (diskCache == null) {
            return;
        }

        diskCache.putBitmap(filepath.hashCode(), bitmap);
    }

    public void flush() {
        if (diskCache == null) {
            return;
        }

        diskCache.flush();
    }

    public void putMemoryBitmap(String filepath, Bitmap bitmap, int cost) {

        if (memoryCache == null)
            return;

        // The cost is stored as the entry size, and the listener is called after the entry is in
        // the cache.
        memoryCache.put(filepath, new CacheEntry(bitmap, cost));
        notifyListener(filepath, bitmap);
    }

    public void registerListener(String filepath, BitmapListener listener) {
        listeners.put(filepath, listener);
    }

    @Override
    public void onEvicted(final String key, final CacheEntry entry) {
        // Recycling is posted to the background thread; if the soft reference was already cleared,
        // nothing is recycled.
        ThreadManager.getBackgroundThread().post(new Runnable() {
            @Override
            public void run() {
                if (entry == null) {
                    return;
                }

                if (entry.getBitmap() == null) {
                    return;
                }

                entry.getBitmap().recycle();
            }
        });
    }

    /**
     * listener
     */
    public interface BitmapListener {
        void onBitmapReady(String filepath, Bitmap bitmap);
    }

    /**
     * The soft reference lets the garbage collector reclaim the bitmap under memory pressure, and
     * size keeps the cost passed to putMemoryBitmap.
     */
    class CacheEntry {
        SoftReference<Bitmap> bitmapRef;
        int size;

        public CacheEntry(Bitmap bitmap, int size) {
            this.bitmapRef = new SoftReference<>(bitmap);
            this.size = size;
        }

        public Bitmap getBitmap() {
            return bitmapRef.get();
        }
    }
}
