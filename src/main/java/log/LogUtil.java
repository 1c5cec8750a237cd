package log;

/**
 * The static {@link Logger} under the name its callers import.
 */
public class LogUtil extends Logger {
}
