/*
 * Progress arrives while the bytes are saved, then the download ends with onSuccess or onFailure;
 * a cancelled call does not report its own end.
 */
package app.download;

/**
 * Callbacks of one {@link MediaDownloader} download. They arrive on a worker thread.
 */
public interface DownloadListener {
    /** progress from 0 to 1 */
    void onProgress(float progress);

    /** path is the saved file's path relative to the downloader's folder */
    void onSuccess(String url, String path);

    void onFailure(String url);
}
