/*
 * Serves through one loopback listener per process: start keeps an AtomicReference in the system
 * properties, and the accept thread hands each connection, on its own thread, to whichever server
 * set the reference last. serve parses the request line and headers itself, keeping only TOKEN and
 * Content-Length, and reads the body before routing. The ROM upload and the log are routed there;
 * respond answers the other paths and turns away a .cgi request whose token differs while a bond
 * token is set. file() refuses names that are empty, contain a slash or backslash, or start with a
 * dot. Each reply carries Connection: close, and the socket closes after it.
 */
package glasses;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Stands in for the glasses' HTTP server: listfiles.cgi, deletefiles.cgi and GlassData/{photos,videos}/&lt;name&gt;,
 * served from the photos/ and videos/ folders it holds, readlogs.cgi and the ROM upload (uploadrom.cgi),
 * on a loopback address.
 */
public class GlassMediaServer {
    private final File root;
    /** the log the glasses keep and the firmware package uploaded to them */
    public final GlassSystemSide system;
    private final Supplier<String> token;

    /** root holds photos/ and videos/; token gives the bond token the .cgi requests must carry (none while null) */
    public GlassMediaServer(File root, Supplier<String> token) {
        this.root = root;
        this.token = token;
        dir("photos").mkdirs();
        dir("videos").mkdirs();
        system = new GlassSystemSide(new File(root, "system"));
    }

    /** the folder of one kind, "photos" or "videos" */
    public File dir(String kind) {
        return new File(root, kind);
    }

    /**
     * Makes this server the one answering on 127.0.0.1 port 80. The port is bound once per process;
     * every Robolectric sandbox hands its connections to the server started last.
     */
    @SuppressWarnings("unchecked")
    public void start() throws IOException {
        synchronized (System.class) {
            AtomicReference<Consumer<Socket>> current = (AtomicReference<Consumer<Socket>>) System.getProperties().get("glasses.media");
            if (current == null) {
                current = new AtomicReference<>();
                listen(current);
                System.getProperties().put("glasses.media", current);
            }
            current.set(this::serve);
        }
    }

    private static void listen(AtomicReference<Consumer<Socket>> current) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", 80));
        Thread thread = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> current.get().accept(socket), "glass-http").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "glass-http-accept");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            String[] requestLine = readLine(in).split(" ");
            String requestToken = null;
            int contentLength = 0;
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("TOKEN")) {
                    requestToken = line.substring(colon + 1).trim();
                } else if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                    contentLength = Integer.parseInt(line.substring(colon + 1).trim());
                }
            }
            String target = requestLine.length > 1 ? requestLine[1] : "/";
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q);
            String query = q < 0 ? "" : target.substring(q + 1);
            byte[] body = new byte[contentLength];
            for (int n = 0; n < contentLength; ) {
                int read = in.read(body, n, contentLength - n);
                if (read < 0) {
                    return;
                }
                n += read;
            }
            if (path.equals("/uploadrom.cgi") && query.startsWith("md5=") && (token.get() == null || token.get().equals(requestToken))) {
                boolean accepted = system.acceptRom(query.substring(4), body);
                send(s.getOutputStream(), accepted ? 200 : 400, "text/plain", new byte[0]);
                return;
            }
            // The log is read without the bond token (the app fetches it with a plain download).
            if (path.equals("/readlogs.cgi")) {
                send(s.getOutputStream(), 200, "text/plain", system.readLogs());
                return;
            }
            respond(s.getOutputStream(), path, query, requestToken);
        } catch (IOException e) {
            // the client went away
        }
    }

    private void respond(OutputStream out, String path, String query, String requestToken) throws IOException {
        String bondToken = token.get();
        if (path.endsWith(".cgi") && bondToken != null && !bondToken.equals(requestToken)) {
            send(out, 401, "text/plain", "bad token".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/listfiles.cgi") && isKind(query)) {
            StringBuilder xml = new StringBuilder("<" + query + ">");
            String[] names = dir(query).list();
            Arrays.sort(names);
            for (String name : names) {
                xml.append("<name>").append(name).append("</name>");
            }
            xml.append("</").append(query).append(">");
            send(out, 200, "text/xml", xml.toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/deletefiles.cgi") && query.indexOf('&') > 0
                && isKind(query.substring(0, query.indexOf('&')))) {
            String kind = query.substring(0, query.indexOf('&'));
            File file = file(kind, URLDecoder.decode(query.substring(kind.length() + 1), "UTF-8"));
            int result = file != null && file.delete() ? 0 : 1;
            send(out, 200, "text/xml", ("<smartglass><result>" + result + "</result></smartglass>")
                    .getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/GlassData/") && path.split("/").length == 4
                && file(path.split("/")[2], path.split("/")[3]) != null) {
            send(out, 200, "application/octet-stream",
                    Files.readAllBytes(file(path.split("/")[2], path.split("/")[3]).toPath()));
        } else {
            send(out, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static boolean isKind(String kind) {
        return kind.equals("photos") || kind.equals("videos");
    }

    /** the held file of that kind and bare name, or null */
    private File file(String kind, String name) {
        if (!isKind(kind) || name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")) {
            return null;
        }
        File file = new File(dir(kind), name);
        return file.isFile() ? file : null;
    }

    private static void send(OutputStream out, int code, String type, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + code + (code == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    /** one line without its LF or CRLF ending */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("UTF-8");
    }
}
