/*
 * queryMedias and deleteMedias wrap calls on one lazily made MediaSource in Observables that run
 * on the io scheduler once subscribed, while clearUnusualMedias calls refresh directly on the
 * caller's thread. The source is picked from queryInfo on first use and then kept, so setQueryInfo
 * after that does not switch it.
 */
package app.gallery.cache;

import com.zenvevio.glass.gallery.model.GalleryItem;

import java.util.List;

import galleryregistry.GalleryRegistry;
import gallerycache.MediaSource;
import query.GalleryQueryInfo;
import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * Runs the gallery's queries and deletes on the io scheduler, through the media source that the
 * current query info names.
 */
public class TaskExecutor {
    GalleryQueryInfo queryInfo;
    MediaSource source;

    public GalleryQueryInfo getQueryInfo() {
        return queryInfo;
    }

    public void setQueryInfo(GalleryQueryInfo queryInfo) {
        this.queryInfo = queryInfo;
    }

    /**
     * One instance of the source class registered under the query's source type.
     */
    MediaSource getSource() {
        if (source == null) {
            // Without query info, a fixed default source type is used.
            String type = queryInfo != null ? queryInfo.sourceType : "gallery_source_glass";
            try {
                // The registered class is created by reflection; any reflection failure surfaces
                // as IllegalStateException naming the type.
                source = (MediaSource) GalleryRegistry.get(type).newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("no gallery source " + type, e);
            }
        }
        return source;
    }

    public Observable<List<GalleryItem.MediaItem>> queryMedias(String albumFilter, int mediaType) {
        return Observable.fromCallable(() -> getSource().query(albumFilter, mediaType))
                .subscribeOn(Schedulers.io());
    }

    public Observable<Boolean> deleteMedias(String album, List<GalleryItem.MediaItem> items) {
        return Observable.fromCallable(() -> {
            getSource().delete(items);
            // Emits true whenever delete returns; an exception from it reaches the subscriber as
            // an error.
            return true;
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Purges the rows whose download never finished.
     */
    public void clearUnusualMedias() {
        getSource().refresh();
    }
}
