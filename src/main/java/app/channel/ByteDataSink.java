/*
 * SequenceChannel calls this on its looper thread, once for each complete message.
 */
package app.channel;

/**
 * Receives each whole message a channel has reassembled.
 */
public interface ByteDataSink {
    void onData(byte[] data);
}
