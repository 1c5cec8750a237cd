/*
 * Starts one HandlerThread at construction and binds a Handler to its looper, so every posted
 * runnable runs in order on that thread.
 */
package app.gallery.cache;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * The gallery's worker thread.
 */
public class BackgroundThread {
    final HandlerThread thread;
    final Handler handler;

    public BackgroundThread() {
        thread = new HandlerThread("gallery-background");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public HandlerThread getThread() {
        return thread;
    }

    public void post(Runnable runnable) {
        handler.post(runnable);
    }

    public void postDelayed(Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }

    public void removeCallbacks(Runnable runnable) {
        handler.removeCallbacks(runnable);
    }

    /**
     * quitSafely still runs messages already due but drops delayed ones; posts made after quit are
     * not run.
     */
    public void quit() {
        thread.quitSafely();
    }
}
