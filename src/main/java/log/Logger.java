/*
 * The app's static logging facade. Every level method funnels into print, which drops lines below
 * the current level, formats the message, optionally echoes it to logcat and then hands it to
 * write. The file side is configured by setConfig. write, setConfig and closeWriter share the open
 * writer and its file name under the class lock. The file rolls over to a new one whenever the
 * date part of the computed name changes. Until a config is set, lines go only to logcat.
 */
package log;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.IllegalFormatException;
import java.util.Locale;

import logging.LoggerConfig;

/**
 * The app's static logging facade. Lines at or above the set level go to one file per day in the
 * configured dir (prefix + yyyyMMdd + suffix), and to logcat while enabled. A Throwable given as
 * the last argument is formatted like any argument and its stack trace appended.
 */
public class Logger {
    public static final int VERBOSE = 0;
    public static final int DEBUG = 1;
    public static final int INFO = 2;
    public static final int WARN = 3;
    public static final int ERROR = 4;

    /**
     * Indexed by the level constant, so a level passed to print must lie in 0 to 4; for example,
     * WARN (3) maps to Log.WARN.
     */
    private static final int[] LOGCAT_PRIORITIES = {Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR};
    /**
     * Holds one letter per level in the same order, so charAt(3) gives 'W' in the file line.
     */
    private static final String LEVEL_LETTERS = "VDIWE";

    private static LoggerConfig config;
    /**
     * Read without locking on every call, so it is volatile for a change made on one thread to
     * show on others.
     */
    private static volatile int level = VERBOSE;
    private static volatile boolean enabled = true;
    /**
     * Stays open between writes and is shared under the class lock with fileName, which names the
     * file it appends to.
     */
    private static Writer writer;
    private static String fileName;

    protected Logger() {
    }

    public static synchronized void setConfig(LoggerConfig loggerConfig) {
        // Closing first makes the next write reopen the file under the new dir, prefix and suffix
        // instead of appending to the old file.
        closeWriter();
        config = loggerConfig;
    }

    public static void setLevel(int minLevel) {
        // Lines below this level are dropped before any formatting; for example, at INFO (2) both
        // verbose and debug calls do nothing.
        level = minLevel;
    }

    /**
     * Switches the logcat echo; the files are written either way.
     */
    public static void setEnabled(boolean echoToLogcat) {
        enabled = echoToLogcat;
    }

    public static void verbose(String tag, String format, Object... args) { print(VERBOSE, tag, format, args); }
    public static void v(String tag, String format, Object... args) { print(VERBOSE, tag, format, args); }
    public static void verboseFormat(String tag, String format, Object... args) { print(VERBOSE, tag, format, args); }

    public static void debug(String tag, String format, Object... args) { print(DEBUG, tag, format, args); }
    public static void d(String tag, String format, Object... args) { print(DEBUG, tag, format, args); }
    public static void debugFormat(String tag, String format, Object... args) { print(DEBUG, tag, format, args); }
    public static void debugf(String tag, String format, Object... args) { print(DEBUG, tag, format, args); }

    public static void info(String tag, String format, Object... args) { print(INFO, tag, format, args); }
    public static void i(String tag, String format, Object... args) { print(INFO, tag, format, args); }
    public static void infoFormat(String tag, String format, Object... args) { print(INFO, tag, format, args); }
    public static void log(String tag, String format, Object... args) { print(INFO, tag, format, args); }
    public static void logFormat(String tag, String format, Object... args) { print(INFO, tag, format, args); }

    public static void warn(String tag, String format, Object... args) { print(WARN, tag, format, args); }
    public static void w(String tag, String format, Object... args) { print(WARN, tag, format, args); }
    public static void warnFormat(String tag, String format, Object... args) { print(WARN, tag, format, args); }

    public static void error(String tag, String format, Object... args) { print(ERROR, tag, format, args); }
    public static void e(String tag, String format, Object... args) { print(ERROR, tag, format, args); }
    public static void errorFormat(String tag, String format, Object... args) { print(ERROR, tag, format, args); }
    public static void severe(String tag, String format, Object... args) { print(ERROR, tag, format, args); }
    public static void exception(String tag, String format, Object... args) { print(ERROR, tag, format, args); }
    public static void errorWithThrowable(String tag, String format, Object... args) { print(ERROR, tag, format, args); }
    public static void logException(String tag, String format, Object... args) { print(ERROR, tag, format, args); }

    private static void print(int priority, String tag, String format, Object[] args) {
        // This check runs before formatting, so a filtered-out call costs no String.format.
        if (priority < level) {
            return;
        }
        String msg = format;
        // With no args the format string is logged verbatim, so a literal '%' in it is safe.
        if (args.length > 0) {
            try {
                // Locale.ENGLISH keeps numbers and dates formatted the same on every device
                // language.
                msg = String.format(Locale.ENGLISH, format, args);
            } catch (IllegalFormatException e) {
                // A format that does not match its arguments is logged raw instead of throwing
                // into the caller.
                msg = format;
            }
            // The Throwable stays an ordinary format argument too, so a "%s" in the format prints
            // its message and the full stack trace follows on the next lines.
            if (args[args.length - 1] instanceof Throwable) {
                msg += '\n' + Log.getStackTraceString((Throwable) args[args.length - 1]);
            }
        }
        if (enabled) {
            Log.println(LOGCAT_PRIORITIES[priority], tag, msg);
        }
        // The file write always happens here, whether or not logcat is enabled.
        write(priority, tag, msg);
    }

    private static synchronized void write(int priority, String tag, String msg) {
        // Before setConfig the file side is off, and only logcat gets the line.
        if (config == null) {
            return;
        }
        Date now = new Date();
        // The name is rebuilt on every line from the current day, and comparing it with fileName
        // is what triggers the daily rollover.
        String name = config.prefix + new SimpleDateFormat("yyyyMMdd", Locale.US).format(now) + config.suffix;
        try {
            if (!name.equals(fileName)) {
                closeWriter();
                // Creates the directory if it is missing; mkdirs simply returns false when it
                // already exists.
                new File(config.dir).mkdirs();
                // Opens in append mode, so restarting the app the same day adds to that day's file
                // instead of truncating it.
                writer = new FileWriter(new File(config.dir, name), true);
                fileName = name;
            }
            // Each line reads time with milliseconds, a space, the level letter, a slash, the tag,
            // a colon and the message, for example "W/Net: timeout" after the time.
            writer.write(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now) + ' '
                    + LEVEL_LETTERS.charAt(priority) + '/' + tag + ": " + msg + '\n');
            // Flushing after every line means the file is complete up to the last call even if the
            // process dies.
            writer.flush();
        } catch (IOException e) {
            // Write failures go only to logcat, so logging never throws into the caller.
            Log.w("Logger", "write log file failed", e);
        }
    }

    private static void closeWriter() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException ignored) {
            }
        }
        // Clearing fileName as well forces the next write to reopen a file even if the day has not
        // changed.
        writer = null;
        fileName = null;
    }
}
