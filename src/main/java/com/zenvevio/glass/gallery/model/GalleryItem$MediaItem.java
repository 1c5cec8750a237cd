package com.zenvevio.glass.gallery.model;

import android.os.Parcelable;
import android.support.annotation.NonNull;

import app.util.MiscUtils;

/**
 * Items sort by dateTaken, but equality uses only id, path and title.
 */
public abstract class GalleryItem$MediaItem implements Parcelable, Comparable<GalleryItem$MediaItem>,
        Cloneable {
    public long id;
    public String path;
    public String title;
    public long dateTaken;
    public long size;
    public int status;
    public int rotation;

    public GalleryItem$MediaItem(long id, String path, String title,
                                 long dateTaken, long size, int status, int rotation) {
        this.id = id;
        this.path = path;
        this.title = title;
        this.dateTaken = dateTaken;
        this.size = size;
        this.status = status;
        this.rotation = rotation;
    }

    /**
     * Only type 1 gives an image; any other value, including 0, gives a video item.
     */
    public static GalleryItem$MediaItem create(int type, long id, String path, String title, long dateTaken,
                                                 long size, int status, int rotation) {
        if (type == 1) {
            return new GalleryItem$ImageMediaItem(id, path, title, dateTaken, size, status, rotation);
        } else {
            return new GalleryItem$VideoMediaItem(id, path, title, dateTaken, size, status, rotation);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        if (!(other instanceof GalleryItem$MediaItem)) {
            return false;
        }
        GalleryItem$MediaItem item = (GalleryItem$MediaItem) other;
        // Items with the same id, path and title are equal even if size, status or date differ.
        if (item.id == id
                && MiscUtils.equalsNullSafe(item.path, path)
                && MiscUtils.equalsNullSafe(item.title, title)) {
            return true;
        }

        return false;
    }

    @Override
    public GalleryItem$MediaItem clone() {
        // Goes through create, so the copy keeps the concrete subclass.
        return create(getMediaType(), id, path, title, dateTaken, size, status, rotation);
    }

    @Override
    public int compareTo(@NonNull GalleryItem$MediaItem other) {
        // Oldest first; equal dates compare as 0.
        if (dateTaken > other.dateTaken) {
            return 1;
        } else if (dateTaken < other.dateTaken) {
            return -1;
        }
        return 0;
    }

    public String getPath() {
        return path;
    }


    public abstract String getTitle();

    public abstract int getMediaType();

    public boolean isFailed() {
        // Status 3 marks a failed item.
        return status == 3;
    }

    public boolean isVideo() {
        // Bit test on the media type: 1 gives false, 2 gives true.
        return (getMediaType() & 2) == 2;
    }
}
