/*
 * Orders gallery items by priority, then by their media item's dateTaken, both ascending. Items
 * without a media item sort before those with one. clone copies path, index and priority and
 * clones the media item.
 */
package app.gallery.cache;

import android.support.annotation.Nullable;

import app.util.MiscUtils;
import com.zenvevio.glass.gallery.model.GalleryItem;

public class SortableItem implements Comparable<SortableItem>, Cloneable {

    public String path;
    public GalleryItem.MediaItem mediaItem;
    public int index;
    public int priority = 0;

    public SortableItem(String filePath, int idx) {
        path = MiscUtils.nullToEmpty(filePath);
        index = idx;
    }

    @Override
    public SortableItem clone() {
        SortableItem item = new SortableItem(this.path, this.index);
        item.priority = this.priority;
        // Requires mediaItem to be set, since it is cloned rather than shared.
        item.mediaItem = this.mediaItem.clone();
        return item;
    }

    @Override
    public int compareTo(@Nullable SortableItem another) {
        // A null item counts as smaller than any item.
        if (another == null) {
            return 1;
        }

        // Priority decides first, e.g. priority 2 against 1 returns 1 whatever the dates are.
        if (this.priority > another.priority) {
            return 1;
        } else if (this.priority < another.priority) {
            return -1;
        }

        if (another.mediaItem == null) {
            // Two items with no media item and equal priority compare as equal.
            return this.mediaItem == null ? 0 : 1;
        }

        if (this.mediaItem == null) {
            return -1;
        }

        if (this.mediaItem.dateTaken > another.mediaItem.dateTaken) {
            return 1;
        } else if (this.mediaItem.dateTaken < another.mediaItem.dateTaken) {
            return -1;
        }

        return 0;
    }
}
