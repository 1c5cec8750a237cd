/*
 * Loads thumbnails into ImageViews through a lazily built cache. load records a per-view Request,
 * and start runs loadThumb on the background looper, then posts the bitmap back on the main
 * thread. loadThumb tries memory, then disk, then decoding, and schedules a delayed disk flush
 * after each new disk write. cancel and resume act on the stored Request, so they do nothing for a
 * view that has never been passed to load.
 */
package com.zenvevio.glass.gallery.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.io.File;
import java.util.Map;
import java.util.WeakHashMap;

import app.gallery.cache.AppContext;
import app.gallery.cache.GalleryCache;
import app.gallery.cache.MessageHandler;
import app.gallery.cache.ThreadManager;
import app.util.MiscUtils;
import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Actions;

/**
 * Loads grid thumbnails through the two-level GalleryCache. All cache work runs on the gallery's
 * background thread; requests are kept per view (main thread only) so a cancelled or recycled
 * view can be loaded again.
 */
public class ThumbnailLoader {
    public interface LoadCallback {
        void onLoaded();
    }

    /**
     * One view's load settings plus its running subscription; subscription is null whenever no
     * load is in flight.
     */
    static class Request {
        int mediaType;
        String thumbPath;
        String path;
        int maxSide;
        LoadCallback callback;
        Subscription subscription;
    }

    /**
     * Created by getCache on first use; flushRunnable reads the field directly, which works
     * because it is only posted after loadThumb has called getCache.
     */
    static GalleryCache cache;
    /**
     * Weak keys let a view and its request be collected once nothing else holds the view;
     * WeakHashMap is not synchronized, hence the main-thread rule.
     */
    static final Map<ImageView, Request> requests = new WeakHashMap<>();
    static final Runnable flushRunnable = () -> cache.flush();

    static synchronized GalleryCache getCache() {
        if (cache == null) {
            cache = new GalleryCache(60,
                    new File(AppContext.getContext().getCacheDir(), "gallery_thumbs").getPath());
        }
        return cache;
    }

    /**
     * maxSide -1 means the default thumbnail size.
     */
    public static void load(ImageView view, int mediaType, String thumbPath, String path, long id,
                            int maxSide, LoadCallback callback) {
        // Stops any earlier load for this view so that a late result cannot overwrite this one.
        cancel(view);
        Request request = new Request();
        request.mediaType = mediaType;
        request.thumbPath = thumbPath;
        request.path = path;
        // For example, a maxSide of -1 or 0 becomes 256, while 512 stays 512.
        request.maxSide = maxSide > 0 ? maxSide : 256;
        request.callback = callback;
        requests.put(view, request);
        start(view, request);
    }

    public static void cancel(ImageView view) {
        Request request = requests.get(view);
        if (request != null && request.subscription != null) {
            request.subscription.unsubscribe();
            request.subscription = null;
        }
    }

    /**
     * Loads again when the last load was cancelled or the shown bitmap was recycled.
     */
    public static void resume(ImageView view) {
        Request request = requests.get(view);
        Drawable drawable = view.getDrawable();
        // Restarts only when nothing is in flight and the view shows nothing or a recycled bitmap;
        // a loaded, valid image is left alone.
        if (request != null && request.subscription == null && (drawable == null
                || (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap().isRecycled()))) {
            start(view, request);
        }
    }

    static void start(ImageView view, Request request) {
        // The cache key is thumbPath, or path when thumbPath is empty, so both cache levels share
        // one key per item.
        String key = MiscUtils.isEmptyString(request.thumbPath) ? request.path : request.thumbPath;
        // Clearing first keeps the previous item's image from showing while this one loads.
        view.setImageDrawable(null);
        request.subscription = Observable.fromCallable(() -> loadThumb(key, request))
                .subscribeOn(AndroidSchedulers.from(ThreadManager.getBackgroundThread().getThread().getLooper()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bitmap -> {
                    // Cleared before the null check, so a null result leaves the view empty and a
                    // later resume retries it.
                    request.subscription = null;
                    if (bitmap != null && !bitmap.isRecycled()) {
                        view.setImageBitmap(bitmap);
                        if (request.callback != null) {
                            request.callback.onLoaded();
                        }
                    }
                }, Actions.empty());
    }

    static Bitmap loadThumb(String key, Request request) {
        GalleryCache cache = getCache();
        // Runs on the background thread: a memory hit returns at once, otherwise the disk cache is
        // tried, then decoding.
        Bitmap bitmap = cache.getMemoryBitmap(key);
        if (bitmap != null) {
            return bitmap;
        }
        bitmap = cache.getDiskBitmap(key);
        if (bitmap == null) {
            // Type 2 decodes from both thumbPath and path; every other type decodes the file named
            // by the key.
            bitmap = request.mediaType == 2
                    ? MessageHandler.decodeVideoThumb(request.thumbPath, request.path, request.maxSide)
                    : MessageHandler.decodeFile(key, request.maxSide);
            if (bitmap == null) {
                return null;
            }
            cache.putDiskBitmap(key, bitmap);
            // Removing and then reposting debounces the flush: a burst of disk writes produces a
            // single flush, 1000 ms after the last write.
            ThreadManager.getBackgroundThread().removeCallbacks(flushRunnable);
            ThreadManager.getBackgroundThread().postDelayed(flushRunnable, 1000);
        }
        // Disk hits and fresh decodes both enter the memory cache, sized by their byte count.
        cache.putMemoryBitmap(key, bitmap, bitmap.getByteCount());
        return bitmap;
    }
}
