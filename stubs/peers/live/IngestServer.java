package live;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for a live platform's RTMP ingest on 127.0.0.1: keeps the stream keys it issued and
 * records which of them a publisher connected to (the publisher opens a TCP connection and names
 * "app/stream" on its first line).
 */
public class IngestServer {
    private final ServerSocket socket;
    private final List<String> keys = new ArrayList<>();
    private final List<String> published = new ArrayList<>();

    public IngestServer() throws IOException {
        socket = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this::acceptLoop, "ingest");
        thread.setDaemon(true);
        thread.start();
    }

    /** The address publishers push to, without the stream name: rtmp://127.0.0.1:port/app */
    public String address(String app) {
        return "rtmp://127.0.0.1:" + socket.getLocalPort() + "/" + app;
    }

    public synchronized String newStreamKey() {
        String key = Long.toHexString(System.nanoTime()) + keys.size();
        keys.add(key);
        return key;
    }

    /** Stream keys a publisher is pushing to now or has pushed to. */
    public synchronized List<String> published() {
        return new ArrayList<>(published);
    }

    public void stop() throws IOException {
        socket.close();
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
                String line = in.readLine();
                // A plain text line stands where RTMP opens with a binary handshake; only what
                // follows the last slash is checked as a key.
                String key = line == null ? "" : line.substring(line.lastIndexOf('/') + 1);
                synchronized (this) {
                    if (keys.contains(key)) {
                        published.add(key);
                        client.getOutputStream().write("ok\n".getBytes(StandardCharsets.US_ASCII));
                    } else {
                        client.getOutputStream().write("refused\n".getBytes(StandardCharsets.US_ASCII));
                    }
                }
                client.getOutputStream().flush();
                // The publisher keeps the connection until it stops pushing.
                while (in.read() >= 0) {
                    continue;
                }
            } catch (IOException e) {
                continue;
            }
        }
    }
}
