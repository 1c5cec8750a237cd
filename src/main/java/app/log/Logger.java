package app.log;

/**
 * The static {@link log.Logger} under the name its callers import.
 */
public class Logger extends log.Logger {
}
