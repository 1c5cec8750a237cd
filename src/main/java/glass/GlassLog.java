package glass;

import android.util.Log;

import java.util.Locale;

/**
 * Glass SDK的日志输出控制，可以通过注册一个Printer自定义日志的输出
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class GlassLog {
    /**
     * 仅当出现严重的错误时输出的日志信息
     * @param tag 日志TAG
     * @param text 日志内容
     */
    public static void fatal(String tag, String text) {
        printer.println(0, tag, text);
    }

    /**
     * 错误级别，与 {@link #fatal(String, String) fatal} 同一优先级输出
     * @param tag 日志TAG
     * @param text 日志内容
     */
    public static void error(String tag, String text) {
        printer.println(0, tag, text);
    }

    /**
     * 和 {@link #fatal(String, String) fatal} 类似，不过接受格式化的参数（与
     * {@link String#format(String, Object...) String.format} 相同）
     * @param tag 日志TAG
     * @param format 格式控制字符串
     * @param args 参数
     */
    public static void fatalFormat(String tag, String format, Object... args) {
        fatal(tag, String.format(Locale.ENGLISH, format, args));
    }
    
    /**
     * 常规的、指示性日志信息级别
     * @param tag 日志TAG
     * @param text 日志内容
     */
    public static void info(String tag, String text) {
        printer.println(3, tag, text);
    }

    /**
     * 和 {@link #info(String, String) info} 类似，不过接受格式化的参数（与
     * {@link String#format(String, Object...) String.format} 相同）
     * @param tag 日志TAG
     * @param format 格式控制字符串
     * @param args 参数
     */
    public static void infoFormat(String tag, String format, Object... args) {
        info(tag, String.format(format, args));
    }

    /**
     * 调试和日常开发时使用的日志级别
     * @param tag 日志TAG
     * @param text 日志内容
     */
    public static void debug(String tag, String text) {
        printer.println(2, tag, text);
    }

    /**
     * 和 {@link #debug(String, String) debug} 类似，不过接受格式化的参数（与
     * {@link String#format(String, Object...) String.format} 相同）
     * @param tag 日志TAG
     * @param format 格式控制字符串
     * @param args 参数
     */
    public static void debugFormat(String tag, String format, Object... args) {
        debug(tag, String.format(format, args));
    }

    /**
     * 用在较低级别的日志信息级别上
     * @param tag 日志TAG
     * @param text 日志内容
     */
    public static void verbose(String tag, String text) {
        printer.println(1, tag, text);
    }

    /**
     * 和 {@link #verbose(String, String) verbose} 类似，不过接受格式化的参数（与
     * {@link String#format(String, Object...) String.format} 相同）
     * @param tag 日志TAG
     * @param format 格式控制字符串
     * @param args 参数
     */
    public static void verboseFormat(String tag, String format, Object... args) {
        verbose(tag, String.format(format, args));
    }

    /**
     * 非严重的、易恢复问题的警告级别
     * @param tag 日志TAG
     * @param text 日志内容
     */
    public static void warn(String tag, String text) {
        printer.println(4, tag, text);
    }

    /**
     * 和 {@link #warn(String, String) warn} 类似，不过接受格式化的参数（与
     * {@link String#format(String, Object...) String.format} 相同）
     * @param tag 日志TAG
     * @param format 格式控制字符串
     * @param args 参数
     */
    public static void warnFormat(String tag, String format, Object... args) {
        warn(tag, String.format(format, args));
    }

    /**
     * 非严重的、易恢复问题的警告级别，输出额外的错误堆栈
     * @param tag 日志TAG
     * @param text 日志内容
     * @param t 日志输出的错误堆栈
     */
    public static void warnWithStack(String tag, String text, Throwable t) {
        warn(tag, text + "\n" + Log.getStackTraceString(t));
    }

    static class NoOpLogPrinter implements LogPrinter {

        @Override
        public void println(int priority, String tag, String text) {
        }
    }

    public interface LogPrinter {
        void println(int priority, String tag, String msg);
    }

    public static LogPrinter printer = new NoOpLogPrinter();

    /**
     * 注册回调函数，只有在注册制后，日志才能被正常打印。
     * LogPrinter接受了日志的具体级别，日志TAG，日志内容，开发者可以在这些基础上扩展，
     * 比如进一步输出到文件等
     * @param l 回调函数
     */
    public static void setPrinter(LogPrinter l) {
        printer = l;
    }
}
