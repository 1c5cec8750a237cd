/*
 * Refreshes the media list from the glass by listing photos and then videos, one FileListScene at
 * a time, and merging the results into the local store. syncNext takes the next type and lists it;
 * each onFileListReady appends the items and calls syncNext again until both types are done. Names
 * already in storage are then split off as duplicates, and the rest are sorted, inserted and
 * reported. If there are duplicates, they are deleted from the glass first, and the listener hears
 * once the last delete answers, with the number of answers as count. A failed listing stops the
 * chain and reports null.
 */
package com.zenvevio.glass.sdk.sync;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.glass.core.GlassSdk;
import glass.GlassLog;
import glass.storage.GlassMediaItem;

public class SyncAllMediaListScene implements FileListScene.FileListCallback {
    private String host;
    private FileListScene.FileListCallback listener;
    private List<Integer> types;

    private List<GlassMediaItem> mediaList;

    private List<GlassMediaItem> duplicates;
    /**
     * Counts delete answers, successful or not; the listener fires when the count equals the
     * number of duplicates.
     */
    private int processedCount;


    private FileDeleteScene.DeleteCallback deleteCallback = new FileDeleteScene.DeleteCallback() {
        @Override
        public void onResult(GlassMediaItem media, boolean ok) {
            if (mediaList == null || duplicates == null) {
                return;
            }
            processedCount++;
            // For example, with 3 duplicates, the third answer reports mediaList, which by then
            // holds only new items, with count 3.
            if (processedCount == duplicates.size()) {
                if (listener != null) {
                    listener.onFileListReady(mediaList, processedCount);
                }
            }
        }
    };

    public SyncAllMediaListScene(String host, FileListScene.FileListCallback listener) {
        this.host = host;
        this.types = new ArrayList<>();
        this.mediaList = new ArrayList<GlassMediaItem>();

        this.listener = listener;

        // 1: photos, 2: videos
        Collections.addAll(this.types, 1, 2);
    }

    private void deleteDuplicates() {
        if (duplicates == null || duplicates.size() == 0) {
            return;
        }

        // Reset before any delete is sent, so answers that arrive during the loop are counted from
        // zero.
        processedCount = 0;
        int total = duplicates.size();
        GlassLog.debugFormat("HttpSceneSyncAllMediaList", "has %d repeated file, clear first!", total);
        for (int i = 0; i < total; ++i) {
            if (duplicates.get(i) == null) {
                return;
            }
            new FileDeleteScene(host, duplicates.get(i), deleteCallback).execute();
        }
    }

    private void syncNext() {
        if (types.size() == 0) {
            GlassLog.debugFormat("HttpSceneSyncAllMediaList", "sync medias finished, count: %d", mediaList.size());
            /*
            filter the existing item */
            duplicates = this.filterExisting(mediaList);

            // Sorting happens after duplicates are removed, so only new items are ordered and
            // inserted.
            Collections.sort(mediaList, new GlassMediaItem.MediaTimestampComparator());

            // The count returned by insertMedias is only logged.
            int count = GlassSdk.getMediaStorage().insertMedias(mediaList, true);
            GlassLog.debugFormat("HttpSceneSyncAllMediaList", "update %d medias to db", count);
            if (duplicates != null && duplicates.size() > 0) {
                deleteDuplicates();
            } else {
                if (listener != null) {
                    listener.onFileListReady(mediaList, 0);
                }
            }
        } else {
            int type = types.remove(0);

            FileListScene scene = new FileListScene(host, type, this);
            scene.execute();
        }
    }


    @NonNull
    private List<GlassMediaItem> filterExisting(List<GlassMediaItem> items) {
        if (items == null) {
            return new ArrayList<>();
        }

        List<GlassMediaItem> repeated = new ArrayList<>();
        for (GlassMediaItem item : items) {
            // Matching is by remote name only, so a file whose name is already in storage counts
            // as a duplicate whatever its type.
            if (GlassSdk.getMediaStorage().hasRemoteName(item.getRemoteName())) {
                repeated.add(item);
            }
        }
        if (repeated.size() > 0) {
            // removeAll edits the caller's list in place, which is how mediaList loses its
            // duplicates.
            items.removeAll(repeated);
        }
        return repeated;
    }

    @Override
    public void onFileListReady(List<GlassMediaItem> fileList, int count) {
        // A null list means the listing failed; the remaining types are not listed and nothing is
        // stored.
        if (fileList == null) {
            if (listener != null) {
                listener.onFileListReady(null, 0);
            }
            GlassLog.warn("HttpSceneSyncAllMediaList", "sync medias failed");
        } else {
            mediaList.addAll(fileList);
            syncNext();
        }
    }

    /**
     * types empties as the chain runs, so a second start on the same object skips listing and goes
     * straight to the finishing step.
     */
    public void start() {
        this.syncNext();
    }
}
