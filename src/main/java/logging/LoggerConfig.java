/*
 * An immutable config; Logger builds each file name inside dir as prefix, then the date as
 * yyyyMMdd, then suffix.
 */
package logging;

/**
 * Where the static logger writes: files named prefix + date + suffix in dir.
 */
public class LoggerConfig {
    public final String dir;
    public final String prefix;
    public final String suffix;

    public LoggerConfig(String dir, String prefix, String suffix) {
        this.dir = dir;
        this.prefix = prefix;
        this.suffix = suffix;
    }
}
