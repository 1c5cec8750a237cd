/*
 * Checks whether a host answers on port 80 by opening a socket, sending a small HTTP GET and
 * reading up to three bytes of the reply. It never returns false: call returns true on success,
 * and any failure surfaces only as an IOException wrapping the cause.
 */
package app.net;

import glass.GlassUtils;

import app.log.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class ReachabilityCheck implements Callable<Boolean> {

    /**
     * Five seconds, kept as an int because the Socket timeout methods take int milliseconds.
     */
    private static final int TIMEOUT_MS = (int) TimeUnit.SECONDS.toMillis(5);

    private String host;

    public ReachabilityCheck(String host) {
        this.host = host;
    }

    private void closeQuietly(Socket closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            Logger.error("ReadDataCallable","close socket failed. " + e.getMessage());
        }
    }

    @Override
    public Boolean call() throws Exception {

        // Declared outside the try so finally can close whatever was opened before a failure.
        InputStream in = null;
        OutputStream os = null;
        Socket s = null;
        try {
            s = new Socket();
            // The same 5000 ms limit applies to the read and to the connect below.
            s.setSoTimeout(TIMEOUT_MS);
            s.connect(new InetSocketAddress(this.host, 80), TIMEOUT_MS);
            in = new BufferedInputStream(s.getInputStream());

            os = new BufferedOutputStream(s.getOutputStream());
            os.write(buildRequest().getBytes());
            os.flush();

            byte[] buffer = new byte[3];
            // Any one to three bytes count as a reply; -1 means the peer closed without sending,
            // and a read blocked past 5000 ms throws instead.
            int size = in.read(buffer, 0, 3);
            if (size == -1) {
                throw new IOException("read timeout");
            }
        } catch (Throwable th) {
            throw new IOException(th);
        } finally {
            // Streams close before the socket; any of the three may still be null if the failure
            // came early, and the local closeQuietly skips a null socket.
            GlassUtils.closeQuietly(in);
            GlassUtils.closeQuietly(os);
            closeQuietly(s);
        }

        return true;
    }

    private String buildRequest() {
        StringBuilder reqBuilder = new StringBuilder("GET ");
        reqBuilder.append("/listfiles.cgi?photos").append(" HTTP/").append("1.1").append("\n\n");
        return reqBuilder.toString();
    }
}
