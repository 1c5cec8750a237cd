package nativeplayer;

import com.zenvevio.glass.lqplayer.LQPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the native player library (libLQPlayer, libolog): the RTMP server takes the
 * glasses' push on a TCP port (first line: the stream path "/app/name", then the stream until the
 * connection closes) and reports it to the listener; the publisher relays to an ingest
 * ("app/key" as its first line, "ok" back) and reports connected or error. Drawing is a no-op.
 */
@Implements(LQPlayer.class)
public class ShadowLQPlayer {
    private static ServerSocket server;
    private static LQPlayer.OnLiveStatusListener listener;
    private static Socket publisher;
    private static long nextId;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static synchronized long Create() {
        return ++nextId;
    }

    @Implementation
    protected static void SizeChanged(long ptr, int width, int height) {
    }

    @Implementation
    protected static void SetFrameRatio(long ptr, int ratio) {
    }

    @Implementation
    protected static void Release(long ptr) {
    }

    @Implementation
    protected static void DrawFrame(long ptr) {
    }

    @Implementation
    protected static boolean StartLive(long ptr, int w, int h) {
        return ptr != 0;
    }

    @Implementation
    protected static boolean StopLive(long ptr) {
        return ptr != 0;
    }

    @Implementation
    protected static synchronized int StartServer(int port, LQPlayer.OnLiveStatusListener obj) {
        if (server != null) {
            return -4;
        }
        try {
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(port));
        } catch (IOException e) {
            server = null;
            return -1;
        }
        listener = obj;
        ServerSocket socket = server;
        Thread thread = new Thread(() -> accept(socket, obj), "rtmp-server");
        thread.setDaemon(true);
        thread.start();
        return 0;
    }

    @Implementation
    protected static synchronized boolean IsServerStarted() {
        return server != null;
    }

    @Implementation
    protected static synchronized int StopServer() {
        try {
            if (server != null) {
                server.close();
            }
            if (publisher != null) {
                publisher.close();
            }
        } catch (IOException e) {
            return -1;
        } finally {
            server = null;
            publisher = null;
        }
        return 0;
    }

    @Implementation
    protected static int PublishStream(int w, int h, int fps, String url, int bitrate, String appname, String appkey) {
        LQPlayer.OnLiveStatusListener target;
        synchronized (ShadowLQPlayer.class) {
            target = listener;
        }
        Thread thread = new Thread(() -> {
            try {
                URI uri = URI.create(url);
                Socket socket = new Socket(uri.getHost(), uri.getPort() < 0 ? 1935 : uri.getPort());
                OutputStream out = socket.getOutputStream();
                // Only this line goes out, then the socket idles until StopServer closes it; an
                // RTMP publisher does a binary handshake and sends encoded frames.
                out.write((appname + "/" + appkey + "\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
                String answer = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                        StandardCharsets.US_ASCII)).readLine();
                if ("ok".equals(answer)) {
                    synchronized (ShadowLQPlayer.class) {
                        publisher = socket;
                    }
                    target.onRtmpClientConnected(url);
                } else {
                    socket.close();
                    target.onRtmpClientError(1, -1, url);
                }
            } catch (IOException | IllegalArgumentException e) {
                target.onRtmpClientError(1, -2, url);
            }
        }, "rtmp-publisher");
        thread.setDaemon(true);
        thread.start();
        return 0;
    }

    private static void accept(ServerSocket socket, LQPlayer.OnLiveStatusListener target) {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(),
                        StandardCharsets.US_ASCII));
                // A text line stands for RTMP's binary handshake and its connect and publish
                // commands, which carry the app and stream name.
                String path = in.readLine();
                if (path == null) {
                    continue;
                }
                String[] parts = path.replaceFirst("^/+", "").split("/", 2);
                String app = parts[0];
                String name = parts.length > 1 ? parts[1] : "";
                long id = Create();
                target.onReceiveStream(id, app, name);
                while (in.read() >= 0) {
                    continue;
                }
                // A stopped server reports nothing more.
                if (!socket.isClosed()) {
                    target.onCloseStream(id, app, name);
                }
            } catch (IOException e) {
                continue;
            }
        }
    }
}
