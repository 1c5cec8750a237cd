/*
 * Downloads pending media items from the glass over HTTP one at a time and deletes each from the
 * glass once it is saved. updateAddress, resume, pause and the downloader and delete callbacks all
 * post to a private HandlerThread, so pendingItems, currentItem and canceled change only on that
 * thread. In each cycle, loadPendingAndStart or downloadNext picks an item, marks it loading and
 * starts a download. onSuccess records duration and creation time and then runs FileDeleteScene;
 * onResult marks the item loaded and moves on, and onFailure marks it failed and moves on.
 * startSync instead refreshes the media list from the glass through SyncAllMediaListScene.
 */
package com.zenvevio.glass.sdk.sync;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.glass.core.GlassSdk;
import app.download.DownloadListener;
import glass.GlassLog;
import glass.GlassUtils;
import glass.HotspotMode;
import glass.storage.GlassMediaItem;

public class MediaFileSyncManager implements DownloadListener, FileDeleteScene.DeleteCallback {
    /**
     * volatile because startSyncWithAddress writes it on the caller's thread while the handler
     * thread reads it.
     */
    private volatile String address;//ip address
    private String deviceId;

    private HotspotMode connectMode = HotspotMode.MODE_GLASS_HOTSPOT;

    private final List<ProgressListener> listeners = new ArrayList<>();
    private Handler handler;
    /**
     * The queue holds the next items to download. currentItem is the one in flight and is null
     * when idle, which loadPendingAndStart uses to refuse a second start.
     */
    private List<GlassMediaItem> pendingItems;
    private GlassMediaItem currentItem;

    private String saveDir;
    /**
     * Set by pause and cleared by resume; while it is set, downloader results are dropped and no
     * new download starts.
     */
    private boolean canceled;

    public MediaFileSyncManager(String saveDir) {
        HandlerThread thread = new HandlerThread("media_sync");
        thread.start();

        this.handler = new Handler(thread.getLooper());
        this.pendingItems = new ArrayList<>();
        this.currentItem = null;
        this.canceled = false;

        this.saveDir = saveDir;

    }

    private void saveDownloaded(String url, String path) {
        if (canceled) {
            GlassLog.debug("MediaFileSyncManager", "Manager has been canceled, ignore onSuccess onReceiveRequest");
            return;
        }

        long duration = 0;
        long creation = 0;
        // The path reported by the downloader is joined under saveDir to form the stored raw path.
        String localPath = GlassUtils.joinPath(saveDir, path);

        // media type 2 is a video
        if (currentItem.getMediaType() == 2) {
            // If a video's metadata can't be read, duration and creation stay 0 and the item still
            // counts as downloaded.
            try {
                duration = GlassUtils.getVideoDuration(localPath);
                creation = GlassUtils.getVideoCreationDate(localPath);
            } catch (Throwable e) {
                GlassLog.warnWithStack("MediaFileSyncManager", "can't retrive video duration", e);
            }
        } else {
            // Photos get no duration, only the EXIF date.
            creation = GlassUtils.getExifDate(localPath);
        }
        currentItem.setMediaDuration(duration);
        currentItem.setCreationTime(creation);
        currentItem.setRawPath(localPath);

        GlassLog.debugFormat("MediaFileSyncManager", "download [%s] to [%s] succeed", url, localPath);

        /* delete it from glass after download! it should be synced */
        FileDeleteScene scene = new FileDeleteScene(address, currentItem, this);
        scene.execute();

    }

    /*
    this function should be done on worker thread */
    private void downloadNext() {
        if (canceled) {
            GlassLog.debug("MediaFileSyncManager", "Manager has been paused, ignore start command");
            return;
        }

        if (GlassUtils.isEmpty(address)) {
            GlassLog.debug("MediaFileSyncManager", "ipAddress is null, stop loading medias");
            return;
        }
        if (pendingItems.isEmpty()) {
            // Refills from the recorder with items not tried yet (load state 0); failed ones
            // (3) wait for the next start.
            for (GlassMediaItem item : GlassSdk.getMediaStorage().listPending(-1)) {
                // Refilling stops at 10 items; for example, 25 untried records give 10 now and the
                // rest on later refills.
                if (item.getLoadState() == 0 && pendingItems.size() < 10) {
                    pendingItems.add(item);
                }
            }
        }
        if (pendingItems.size() > 0) {
            currentItem = pendingItems.remove(0);
            String url = String.format(Locale.ENGLISH, "http://%s/GlassData/%s/%s", address, currentItem.getMediaType() == 1 ? "photos" : "videos", currentItem.getRemoteName());

            // 1: loading
            currentItem.setLoadState(1);

            // The loading state is saved before the transfer starts.
            GlassSdk.getMediaStorage().updateMedia(currentItem);

            // The local name gets a TONOT_ prefix, and this manager is the listener, so
            // onProgress, then onSuccess or onFailure, follow.
            GlassSdk.getMediaDownloader().download(url, "TONOT_" + currentItem.getRemoteName(), this);
        }
    }

    private void cancelDownload() {
        this.canceled = true;
        if (currentItem != null && !TextUtils.isEmpty(currentItem.getRemoteName())) {
            // The URL is built exactly as in downloadNext, because the downloader is asked to
            // cancel by that URL.
            String url = String.format(Locale.ENGLISH, "http://%s/GlassData/%s/%s", address, currentItem.getMediaType() == 1 ? "photos" : "videos", currentItem.getRemoteName());

            GlassLog.debugFormat("MediaFileSyncManager", "sync has been stop, cancel download %s", url);

            GlassSdk.getMediaDownloader().cancelDownload(url, null);

            // Clearing currentItem lets a later resume start again through loadPendingAndStart.
            currentItem = null;
        }
    }

    private void loadPendingAndStart() {
        if (currentItem != null) {
            GlassLog.debug("MediaFileSyncManager", "It's downloading, ignore start command");
            return;
        }
        // Replaces the whole queue with what listPending(10) returns; if that is empty, nothing
        // starts.
        pendingItems = GlassSdk.getMediaStorage().listPending(10);
        if (pendingItems.size() > 0) {
            downloadNext();
        }
    }

    public interface ProgressListener {
        void onProgress(GlassMediaItem item, float percentage);
    }

    @Override
    public void onProgress(float progress) {
        // All three listener methods lock the list, so an add or remove during a progress round
        // waits until the round ends.
        synchronized (listeners) {
            for (ProgressListener listener : listeners) {
                listener.onProgress(currentItem, progress);
            }
        }
    }

    public void addListener(ProgressListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(ProgressListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Returns false and does nothing until an address is known. Otherwise the list refresh starts
     * and the callback gets its outcome; no download starts here.
     */
    public boolean startSync(FileListScene.FileListCallback callback) {
        if (GlassUtils.isEmpty(address)) {
            return false;
        }

        SyncAllMediaListScene scene = new SyncAllMediaListScene(address, callback);
        scene.start();
        return true;
    }


    /**
     * Also stores the address, from the caller's thread, without starting downloads; an empty
     * address leaves the old one in place.
     */
    public boolean startSyncWithAddress(String address, FileListScene.FileListCallback callback) {
        if (GlassUtils.isEmpty(address)) {
            return false;
        }

        this.address = address;
        SyncAllMediaListScene scene = new SyncAllMediaListScene(this.address, callback);
        scene.start();
        return true;
    }


    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setConnectMode(HotspotMode connectMode) {
        this.connectMode = connectMode;
    }

    /*
    we will try to load media files after address is ready */
    void updateAddress(final String newAddress) {
        // Posted, so the address change and the start run in order with the other work on the
        // handler thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                address = newAddress;
                GlassLog.debugFormat("MediaFileSyncManager", "update address to %s", address);
                loadPendingAndStart();
            }
        });
    }

    /*
    called once the downloaded item was deleted from the glass (item saved) */
    @Override
    public void onResult(final GlassMediaItem item, boolean deleteOk) {
        // deleteOk is not checked: the item is marked loaded and the queue moves on even when the
        // glass copy remains.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // 2: loaded, 3: new label
                item.setLoadState(2);
                item.setNewLabel(3);

                GlassSdk.getMediaStorage().updateMedia(item);
                // The second argument is true only for media type 2, videos.
                GlassUtils.scanMediaFile(item.getRawPath(), item.getMediaType() == 2);

                currentItem = null;
                downloadNext();
            }
        });
    }

    @Override
    public void onFailure(String url) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (canceled) {
                    GlassLog.debug("MediaFileSyncManager", "Manager has been canceled, ignore onFailed onReceiveRequest");
                    return;
                }
                GlassLog.warn("MediaFileSyncManager", "download file failed");
                currentItem.setLoadState(3);// 3: failed

                GlassSdk.getMediaStorage().updateMedia(currentItem);

                // Clearing currentItem before downloadNext lets the queue continue past a failed
                // item.
                currentItem = null;
                downloadNext();
            }
        });

    }

    @Override
    public void onSuccess(final String url, final String path) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                saveDownloaded(url, path);
            }
        });
    }

    public String getDeviceId() {
        return deviceId;
    }

    public HotspotMode getConnectMode() {
        return connectMode;
    }

    /*
    return current work is pending, if we have some pending item to load,
    or we are still in loading */
    public boolean hasPendingWork() {
        // A paused manager reports no work even when items are queued.
        if (canceled) {
            return false;
        }
        return this.pendingItems.size() > 0 || this.currentItem != null;
    }

    public void resume() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Cleared before reloading so that downloadNext passes its canceled check.
                canceled = false;
                loadPendingAndStart();
            }
        });
    }

    /*
    1. pending the job;
    2. in progress work, cancel it */
    public void pause() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                cancelDownload();
            }
        });

    }

}
