/*
 * Declares a logging sink taking message and category; only error carries an exception.
 */
package logging;

public interface Logger {
    void verbose(String text, String category);

    void debug(String text, String category);

    void error(String text, String category, Exception exception);
}
