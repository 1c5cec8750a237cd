/*
 * Lazily builds one shared task executor, a background thread and a message handler bound to that
 * thread's looper. acquire and release count users. A release with reset that brings the count to
 * zero releases the handler, quits the thread and drops the instance, so the next getter call
 * builds a new set.
 */
package app.gallery.cache;

public final class ThreadManager {

    static ThreadManager instance = null;
    static int refCount = 0;
    TaskExecutor taskExecutor = null;
    MessageHandler handler;
    BackgroundThread backgroundThread;

    ThreadManager() {
        if (taskExecutor == null) {
            taskExecutor = new TaskExecutor();
        }

        if (backgroundThread == null) {
            backgroundThread = new BackgroundThread();
        }

        if (handler == null) {
            // The handler is created after the background thread because it runs on that thread's
            // looper.
            handler = new MessageHandler(backgroundThread.getThread().getLooper());
        }
    }

    static ThreadManager getInstance() {
        if (instance == null) {
            instance = new ThreadManager();
        }
        return instance;
    }

    public synchronized static void acquire() {
        refCount++;
    }

    public synchronized static void release(boolean reset) {
        // The count never goes below zero, so extra releases are harmless.
        if (refCount > 0) {
            refCount--;
        }

        if (reset && refCount == 0) {
            reset();
        }
    }

    static void reset() {
        getInstance().taskExecutor = null;
        if (getInstance().handler != null) {
            getInstance().handler.release();
            getInstance().handler = null;
        }
        getInstance().backgroundThread.quit();
        getInstance().backgroundThread = null;
        // Clearing the instance makes the next getInstance call create new thread objects.
        instance = null;
    }

    public static MessageHandler getHandler() {
        return getInstance().handler;
    }

    public static TaskExecutor getTaskExecutor() {
        return getInstance().taskExecutor;
    }

    public static BackgroundThread getBackgroundThread() {
        return getInstance().backgroundThread;
    }

}
