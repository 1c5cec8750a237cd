/*
 * Models gallery entries as MediaItem objects whose concrete class follows from a media type: 1
 * makes an ImageMediaItem and anything else a VideoMediaItem. create is the single factory, and
 * clone goes back through it, so copies keep their class. Items are ordered by dateTaken while
 * equality uses identity fields. Each subclass writes its fields to a Parcel and reads them back
 * in one fixed order.
 */
package com.zenvevio.glass.gallery.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import app.util.MiscUtils;

/**
 * The outer class only groups the nested item types.
 */
public class GalleryItem {

    /**
     * Items sort by dateTaken, but equality uses only id, path and thumbPath.
     */
    public static abstract class MediaItem implements Parcelable, Comparable<MediaItem>,
            Cloneable {
        /**
         * Public mutable fields; changing id, path or thumbPath after insertion changes what
         * equals matches.
         */
        public long id;
        public String path;
        public String thumbPath;
        public long dateTaken;
        public long duration;
        public int newLabel;
        public int loadState;

        public MediaItem(long id, String path, String thumbPath,
                         long dateTaken, long duration, int newLabel, int loadState) {
            this.id = id;
            this.path = path;
            this.thumbPath = thumbPath;
            this.dateTaken = dateTaken;
            this.duration = duration;
            this.newLabel = newLabel;
            this.loadState = loadState;
        }

        /**
         * Only type 1 gives an image; any other value, including 0, gives a video item.
         */
        public static MediaItem create(int type, long id, String path, String thumbPath, long dateTaken,
                                       long duration, int newLabel, int loadState) {
            if (type == 1) {
                return new ImageMediaItem(id, path, thumbPath, dateTaken, duration, newLabel, loadState);
            } else {
                return new VideoMediaItem(id, path, thumbPath, dateTaken, duration, newLabel, loadState);
            }
        }

        @Override
        public boolean equals(Object other) {
            if (other == null) {
                return false;
            }
            if (!(other instanceof MediaItem)) {
                return false;
            }
            MediaItem item = (MediaItem) other;
            // Items with the same id, path and thumbPath are equal even if duration, newLabel or date
            // differ.
            if (item.id == id
                    && MiscUtils.equalsNullSafe(item.path, path)
                    && MiscUtils.equalsNullSafe(item.thumbPath, thumbPath)) {
                return true;
            }

            return false;
        }

        /**
         * Builds a new object instead of calling Object.clone, so no CloneNotSupportedException
         * can arise and every field is passed explicitly.
         */
        @Override
        public MediaItem clone() {
            // Goes through create, so the copy keeps the concrete subclass.
            return create(getMediaType(), id, path, thumbPath, dateTaken, duration, newLabel, loadState);
        }

        /**
         * With dates 100 and 200 the first item returns -1 and so sorts first; two items with
         * equal dates compare as 0 even when equals says they differ.
         */
        @Override
        public int compareTo(@NonNull MediaItem other) {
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


        /**
         * Both subclasses fall back to path when thumbPath is null or empty.
         */
        public abstract String getThumbPath();

        /**
         * clone passes this value to create, so it decides the copy's class: 1 gives an image and
         * any other value a video.
         */
        public abstract int getMediaType();

        public boolean isNew() {
            // New label 3 marks an item not yet viewed.
            return newLabel == 3;
        }

        public boolean isVideo() {
            // Bit test on the media type: 1 gives false, 2 gives true.
            return (getMediaType() & 2) == 2;
        }
    }

    public static class ImageMediaItem extends MediaItem {
        public static final Parcelable.Creator<MediaItem> CREATOR
                = new Parcelable.Creator<MediaItem>() {
            // Reads fields in the exact order writeToParcel writes them; the placeholder id is
            // overwritten.
            public MediaItem createFromParcel(Parcel in) {
                // Fixes the class as ImageMediaItem so that unparcelled items keep reporting type
                // 1.
                MediaItem item = new ImageMediaItem(1, null, null, 0, 0, 0, 0);
                item.path = in.readString();
                item.thumbPath = in.readString();
                item.duration = in.readLong();
                item.id = in.readLong();
                item.dateTaken = in.readLong();
                item.newLabel = in.readInt();
                item.loadState = in.readInt();
                return item;
            }

            public MediaItem[] newArray(int size) {
                return new MediaItem[size];
            }
        };

        /**
         * Falls back to path when thumbPath is null or empty.
         */
        public String getThumbPath() {
            if (!MiscUtils.isEmptyString(thumbPath)) {
                return thumbPath;
            }
            return path;
        }

        /**
         * No-argument form: id 0, null paths and every other field zero.
         */
        public ImageMediaItem() {
            super(0, null, null, 0, 0, 0, 0);
        }

        public ImageMediaItem(
                long id, String path, String thumbPath, long dateTaken, long duration,
                int newLabel, int loadState) {
            super(id, path, thumbPath, dateTaken, duration, newLabel, loadState);
        }

        /**
         * Returns 0 because no file descriptors are written.
         */
        public int describeContents() {
            return 0;
        }

        /**
         * Type 1 maps back to this class in create and tests false in isVideo.
         */
        public int getMediaType() {
            return 1;
        }


        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes path, thumbPath, duration, id, dateTaken, newLabel, loadState, the order
            // CREATOR reads back; the media type is not written because the class itself fixes it.
            dest.writeString(path);
            dest.writeString(thumbPath);
            dest.writeLong(duration);
            dest.writeLong(id);
            dest.writeLong(dateTaken);
            dest.writeInt(newLabel);
            dest.writeInt(loadState);
        }
    }

    /**
     * Video entry: media type 2, with the same fields and parcel layout as the image class.
     */
    public static class VideoMediaItem extends MediaItem {

        /**
         * Field order must mirror writeToParcel below: path, thumbPath, duration, id, dateTaken,
         * newLabel, loadState.
         */
        public static final Parcelable.Creator<MediaItem>
                CREATOR = new Parcelable.Creator<MediaItem>() {
            public MediaItem createFromParcel(Parcel in) {
                // Every placeholder value is overwritten by the reads below.
                MediaItem item = new VideoMediaItem(0, null, null, 0, 0, 0, 0);
                item.path = in.readString();
                item.thumbPath = in.readString();
                item.duration = in.readLong();
                item.id = in.readLong();
                item.dateTaken = in.readLong();
                item.newLabel = in.readInt();
                item.loadState = in.readInt();
                return item;
            }

            public MediaItem[] newArray(int size) {
                return new MediaItem[size];
            }
        };

        @Override
        public String getThumbPath() {
            // Same fallback as the image class: a null or empty thumbPath gives path instead.
            if (!MiscUtils.isEmptyString(thumbPath)) {
                return thumbPath;
            }
            return path;
        }

        /**
         * No-argument form: id 0, null paths and every other field zero.
         */
        public VideoMediaItem() {
            super(0, null, null, 0, 0, 0, 0);
        }

        public VideoMediaItem(
                long id, String path, String thumbPath, long dateTaken, long duration,
                int newLabel, int loadState) {
            super(id, path, thumbPath, dateTaken, duration, newLabel, loadState);
        }

        /**
         * Type 2 sets the bit that isVideo checks, and create maps it to this class.
         */
        public int getMediaType() {
            return 2;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Same layout as ImageMediaItem.writeToParcel; this class's CREATOR depends on that
            // order.
            dest.writeString(path);
            dest.writeString(thumbPath);
            dest.writeLong(duration);
            dest.writeLong(id);
            dest.writeLong(dateTaken);
            dest.writeInt(newLabel);
            dest.writeInt(loadState);
        }
    }
}
