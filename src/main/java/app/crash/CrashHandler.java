/*
 * Process-wide uncaught-exception handler. install places it in front of whatever default handler
 * was set before. Each crash writes the thread name and stack trace to a timestamped file under
 * the logs folder, and the old handler runs after that.
 */
package app.crash;

import android.util.Log;

import app.storage.StoragePaths;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes an uncaught exception to logs/crash_&lt;time&gt;.log, then hands it to the handler that was
 * installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final CrashHandler instance = new CrashHandler();

    private Thread.UncaughtExceptionHandler previous;

    public static CrashHandler getInstance() {
        return instance;
    }

    public void install() {
        // The guard stops a second install from making previous point at this handler itself,
        // which would make it call itself forever.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // Names have one-second resolution, so two crashes in the same second write to the same
        // file, and FileWriter truncates it for the second.
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
        File file = new File(StoragePaths.logsDir, "crash_" + time + ".log");
        try (PrintWriter writer = new PrintWriter(new FileWriter(file))) {
            writer.println("thread: " + thread.getName());
            throwable.printStackTrace(writer);
        } catch (Exception e) {
            Log.e("CrashHandler", "write crash log failed", e);
        }
        // With no previous handler, nothing further happens after the log is written.
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
