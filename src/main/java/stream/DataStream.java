package stream;

import java.io.Closeable;

/**
 * Stream of data that a source opens.
 */
public interface DataStream extends Closeable {
}
