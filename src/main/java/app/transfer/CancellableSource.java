/*
 * Declares opening a data stream, which may throw IOException, and aborting it.
 */
package app.transfer;

import java.io.IOException;

import stream.DataStream;

public interface CancellableSource {
    DataStream open() throws IOException;

    void abort();
}
