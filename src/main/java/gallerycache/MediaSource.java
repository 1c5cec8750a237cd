/*
 * The operations a gallery media source supplies: a refresh with no arguments, deleting a list of
 * media items, and a query by album name and an int filter.
 */
package gallerycache;

import com.zenvevio.glass.gallery.model.GalleryItem;

import java.util.List;

/**
 * A source of gallery media, registered by name in GalleryRegistry.
 */
public interface MediaSource {
    void refresh();

    void delete(List<GalleryItem.MediaItem> items);

    List<GalleryItem.MediaItem> query(String albumName, int filter);
}
