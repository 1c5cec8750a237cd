/*
 * Uploads on one background thread per startTransfer. The worker field marks the current upload;
 * stopTransfer clears it, disconnects the live connection and interrupts the thread. The upload
 * loop checks that it is still the worker before each chunk, and only the current worker reports
 * success or failure, so a stopped or replaced upload stays silent.
 */
package upgrade;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.zenvevio.glass.sdk.framework.DefaultSyncManager;

import log.Logger;

/**
 * Sends the ROM file to the glasses' web server over their Wi-Fi (POST /uploadrom.cgi with the
 * MD5, which the glasses check), reporting the progress. The glasses' address is set by the host
 * once their hotspot is joined.
 */
public class RomTransferManager {
    private static final String TAG = "RomTransferManager";
    /**
     * Static and volatile because the host sets it on the main thread while the upload thread
     * reads it.
     */
    private static volatile String glassAddress;

    private volatile Thread worker;
    private volatile HttpURLConnection connection;

    public static void setGlassAddress(String address) {
        glassAddress = address;
    }

    public boolean isTransferring() {
        return worker != null;
    }

    public void startTransfer(String md5, String path, TransferListener listener) {
        Thread thread = new Thread(() -> upload(md5, path, listener), "rom_transfer");
        // worker is set before start, so isTransferring is true at once and the new thread finds
        // itself current.
        worker = thread;
        thread.start();
    }

    public void stopTransfer() {
        Thread thread = worker;
        worker = null;
        HttpURLConnection running = connection;
        if (running != null) {
            // Disconnecting unblocks a socket write or response read, which an interrupt alone
            // does not end.
            running.disconnect();
        }
        if (thread != null) {
            thread.interrupt();
        }
    }

    private void upload(String md5, String path, TransferListener listener) {
        Thread self = Thread.currentThread();
        boolean succeed = false;
        File file = new File(path);
        long total = file.length();
        try (InputStream in = new FileInputStream(file)) {
            HttpURLConnection http = (HttpURLConnection) new URL("http://" + glassAddress + "/uploadrom.cgi?md5=" + md5).openConnection();
            connection = http;
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setConnectTimeout(10000);
            http.setReadTimeout(60000);
            // Fixed-length streaming sends the body without buffering it all in memory, so exactly
            // the file's length must be written.
            http.setFixedLengthStreamingMode(total);
            http.setRequestProperty("TOKEN", DefaultSyncManager.getInstance().getBondToken());
            long sent = 0;
            byte[] buffer = new byte[64 * 1024];
            try (OutputStream out = http.getOutputStream()) {
                int count;
                while ((count = in.read(buffer)) != -1 && worker == self) {
                    out.write(buffer, 0, count);
                    sent += count;
                    // Progress is reported per chunk of up to 64 KiB; a 1 MiB file usually gives
                    // 16 calls.
                    listener.onTransferProgress(sent, total);
                }
            }
            // Success needs the upload to still be current and an HTTP 200 answer from the
            // glasses.
            succeed = worker == self && http.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            Logger.error(TAG, "rom transfer failed", e);
        } finally {
            // Cleared so stopTransfer does not disconnect a connection that has already finished.
            connection = null;
        }
        // A stopped transfer reports nothing.
        if (worker != self) {
            return;
        }
        // Cleared before notifying, so isTransferring is already false inside the listener.
        worker = null;
        if (succeed) {
            listener.onUploadSuccess();
        } else {
            listener.onUploadFailed();
        }
    }

    public interface TransferListener {
        void onTransferProgress(long uploadedBytes, long totalBytes);

        void onUploadSuccess();

        void onUploadFailed();
    }
}
