/*
 * Adapts the glass SDK's media storage to the gallery's MediaSource interface. query picks the
 * photo list, the video list or the full list from GlassSdk.getMediaStorage(), based on album name
 * or filter, and converts each entry into a GalleryItem.MediaItem. delete first marks the ids as
 * unloaded in storage. It then removes each item's file, media-store entry and storage record on
 * an io thread. refresh calls reset on storage, then reloadAll sends every id that getUnloadedIds
 * reports through the same asynchronous deletion.
 */
package com.zenvevio.glass.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;

import com.zenvevio.glass.R;
import com.zenvevio.glass.gallery.model.GalleryItem;

import app.common.AppProperties;

import gallerycache.MediaSource;
import app.gallery.cache.SortableItem;

import app.glass.core.GlassSdk;

import glass.GlassUtils;

import log.Logger;

import glass.storage.GlassMediaItem;

import app.util.StorageUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class GlassMediaSource implements MediaSource {
    /**
     * Built in the constructor from localized album names; query compares the requested albumName
     * against their path field.
     */
    private SortableItem photosAlbum;
    private SortableItem videosAlbum;

    /**
     * Reads the context from AppProperties, so AppProperties must already be initialised before
     * any instance is created.
     */
    public GlassMediaSource() {
        Context context = AppProperties.getInstance().getContext();
        photosAlbum =
                new SortableItem(context.getString(R.string.str_gallery_album_name_photos), 0);
        videosAlbum =
                new SortableItem(context.getString(R.string.str_gallery_album_name_videos), 0);
    }

    /**
     * 删除相册文件ids列表
     */
    @SuppressLint("CheckResult")
    private void deleteMediaIds(List<Long> ids) {
        // Returns at once; the ids are deleted one at a time on an io thread, in list order, and
        // the caller gets no completion signal.
        Observable.from(ids)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long id) {
                        deleteMedia(id);
                    }
                });
    }

    private void deleteMedia(long id) {
        // An id that storage no longer knows is skipped silently, so deleting the same id twice is
        // harmless here.
        GlassMediaItem item = GlassSdk.getMediaStorage().findById(id, true);
        if (item == null) {
            return;
        }
        // The file goes first, then the media-store entry, then the storage record; the log line
        // reports only the storage result.
        StorageUtils.deleteFileByPath(item.getRawPath());
        GlassUtils.deleteMediaFromStore(item.getRawPath(), item.isVideo());
        final boolean ok = GlassSdk.getMediaStorage().deleteMedia(id);
        Logger.infoFormat("GlassMediasSource", "delete media id is [%d] : %b", id, ok);
    }

    private List<GalleryItem.MediaItem> toMediaItems(@NonNull List<GlassMediaItem> medias) {
        List<GalleryItem.MediaItem> mediaItems = new ArrayList<>();
        for (GlassMediaItem glassMedia : medias) {
            // A media type of 1 is created with kind 1, and every other value, including unknown
            // ones, is created with kind 2; all other fields are copied across the same way in
            // both branches.
            if (glassMedia.getMediaType() == 1) {
                mediaItems.add(GalleryItem.MediaItem.create(1, glassMedia.getId(),
                        glassMedia.getRawPath(), glassMedia.getThumbPath(),
                        glassMedia.getCreationTime(), glassMedia.getMediaDuration(),
                        glassMedia.getNewLabel(), glassMedia.getLoadState()));
            } else {
                mediaItems.add(GalleryItem.MediaItem.create(2, glassMedia.getId(),
                        glassMedia.getRawPath(), glassMedia.getThumbPath(),
                        glassMedia.getCreationTime(), glassMedia.getMediaDuration(),
                        glassMedia.getNewLabel(), glassMedia.getLoadState()));
            }
        }
        return mediaItems;
    }

    @Override
    public void refresh() {
        // reset runs synchronously before reloadAll schedules its background work.
        GlassSdk.getMediaStorage().reset();
        reloadAll();
    }

    @Override
    public void delete(List<GalleryItem.MediaItem> items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        List<Long> ids = new ArrayList<>(items.size());
        for (GalleryItem.MediaItem mediaItem : items) {
            ids.add(mediaItem.id);
        }
        // Ids are marked before the asynchronous deletion starts, so reloadAll, which deletes
        // whatever getUnloadedIds returns, can pick up any deletion that did not complete.
        GlassSdk.getMediaStorage().markUnloaded(ids);
        deleteMediaIds(ids);
    }

    @Override
    public List<GalleryItem.MediaItem> query(String albumName, int filter) {
        List<GlassMediaItem> medias;

        // The photo test runs first and wins: an albumName equal to the videos album's path
        // combined with filter 1 still returns photos.
        if (photosAlbum.path.equals(albumName) || filter == 1) {
            medias = GlassSdk.getMediaStorage().getPhotos();
        } else if (videosAlbum.path.equals(albumName) || filter == 2) {
            medias = GlassSdk.getMediaStorage().getVideos();
        } else {
            // Any other name or filter, including a null albumName (equals(null) is false),
            // returns every item.
            medias = GlassSdk.getMediaStorage().getAll();
        }
        return toMediaItems(medias);
    }

    public void reloadAll() {
        // Fetching the unloaded ids happens on an io thread; deleteMediaIds then schedules the
        // actual deletions again on io, so reloadAll returns before any file is touched.
        Observable.fromCallable(new Callable<Integer>() {
                    @Override
                    public Integer call() {
                        List<Long> ids = GlassSdk.getMediaStorage().getUnloadedIds();
                        deleteMediaIds(ids);
                        return 0;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe();
    }
}
