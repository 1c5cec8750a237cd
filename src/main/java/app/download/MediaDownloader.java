/*
 * Starts one asynchronous OkHttp call per url and streams a 200 response body into
 * saveDir/fileName, reporting progress, then success or failure, to the listener. Calls are kept
 * in a url-keyed map under its own lock so that cancelDownload can find them. finish removes a
 * call's entry only while the entry still belongs to that call, and reports nothing for a
 * cancelled call.
 */
package app.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import glass.GlassLog;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads files over HTTP into one folder, one call per url.
 */
public class MediaDownloader {
    private static final String TAG = "MediaDownloader";

    private final String saveDir;
    /**
     * One client serves every download, with 10 s allowed to connect and 20 s between reads.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).build();
    /**
     * Holds the latest call for each url; a second download of the same url replaces the first in
     * the map.
     */
    private final Map<String, Call> calls = new HashMap<>();

    public MediaDownloader(String saveDir) {
        this.saveDir = saveDir;
    }

    public void downloadTo(final String url, final String fileName, final DownloadListener listener) {
        Request request = new Request.Builder().url(url).header("Cache-Control", "no-cache").build();
        final Call call = client.newCall(request);
        synchronized (calls) {
            calls.put(url, call);
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                GlassLog.warnFormat(TAG, "download %s failed: %s", url, e.getMessage());
                // A null path means failure once finish runs.
                finish(call, url, listener, null);
            }

            @Override
            public void onResponse(Call c, Response response) {
                // The file is saved as saveDir/fileName, and fileName is what onSuccess later
                // reports as the path.
                File file = new File(saveDir, fileName);
                boolean ok = false;
                try (ResponseBody body = response.body()) {
                    // Any status other than 200, including other 2xx codes, counts as failure.
                    if (response.code() != 200 || body == null) {
                        GlassLog.warn(TAG, "http status: " + response.code());
                    } else {
                        save(body, file, listener);
                        ok = true;
                    }
                } catch (IOException e) {
                    GlassLog.warnFormat(TAG, "save %s failed: %s", url, e.getMessage());
                }
                // This deletes whatever is at the target path, so a failed download also removes
                // an earlier file of the same name.
                if (!ok) {
                    file.delete();
                }
                finish(call, url, listener, ok ? fileName : null);
            }
        });
    }

    /**
     * Does the same as downloadTo.
     */
    public void download(String url, String fileName, DownloadListener listener) {
        downloadTo(url, fileName, listener);
    }

    /**
     * Stops the download of url; the listener passed here, if any, is told it failed.
     */
    public void cancelDownload(String url, DownloadListener listener) {
        Call call;
        synchronized (calls) {
            // The entry is removed before cancelling, so finish later finds no entry of its own to
            // remove.
            call = calls.remove(url);
        }
        if (call != null) {
            call.cancel();
        }
        if (listener != null) {
            // This listener is told of failure even when no download for url was running.
            listener.onFailure(url);
        }
    }

    private void save(ResponseBody body, File file, DownloadListener listener) throws IOException {
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            // The result of mkdirs is not checked; if the folder is missing, opening the
            // FileOutputStream throws and the download fails.
            dir.mkdirs();
        }
        // contentLength is -1 when unknown, and then no progress is reported. For example, 16384
        // of 65536 bytes reports 0.25.
        long total = body.contentLength();
        long done = 0;
        byte[] buffer = new byte[8192];
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                if (total > 0) {
                    listener.onProgress((float) done / total);
                }
            }
        }
    }

    /** Reports the end of call unless it was cancelled. */
    private void finish(Call call, String url, DownloadListener listener, String path) {
        synchronized (calls) {
            // The identity check keeps a newer call for the same url registered.
            if (calls.get(url) == call) {
                calls.remove(url);
            }
        }
        // A cancelled call reports nothing here; cancelDownload handles its own reporting.
        if (call.isCanceled()) {
            return;
        }
        if (path != null) {
            listener.onSuccess(url, path);
        } else {
            listener.onFailure(url);
        }
    }
}
