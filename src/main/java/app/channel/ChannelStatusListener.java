/*
 * Called once per send; isSent true with isSuccess false means the message went out only in part.
 */
package app.channel;

/**
 * Outcome of one send: isSuccess when the whole message went out, isSent when any of it did.
 */
public interface ChannelStatusListener {
    void onResult(boolean isSuccess, boolean isSent);
}
