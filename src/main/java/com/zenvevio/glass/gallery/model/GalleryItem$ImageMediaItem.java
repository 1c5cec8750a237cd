package com.zenvevio.glass.gallery.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.MiscUtils;

public class GalleryItem$ImageMediaItem extends GalleryItem$MediaItem {
    public static final Parcelable.Creator<GalleryItem$MediaItem> CREATOR
            = new Parcelable.Creator<GalleryItem$MediaItem>() {
        // Reads fields in the exact order writeToParcel writes them. rotation is not in the parcel
        // and comes back as 0, and the placeholder id is overwritten.
        public GalleryItem$MediaItem createFromParcel(Parcel in) {
            GalleryItem$MediaItem item = new GalleryItem$ImageMediaItem(1, null, null, 0, 0, 0, 0);
            item.path = in.readString();
            item.title = in.readString();
            item.size = in.readLong();
            item.id = in.readLong();
            item.dateTaken = in.readLong();
            item.status = in.readInt();
            return item;
        }

        public GalleryItem$MediaItem[] newArray(int size) {
            return new GalleryItem$MediaItem[size];
        }
    };

    /**
     * Falls back to path when title is null or empty.
     */
    public String getTitle() {
        if (!MiscUtils.isEmptyString(title)) {
            return title;
        }
        return path;
    }

    public GalleryItem$ImageMediaItem() {
        super(0, null, null, 0, 0, 0, 0);
    }

    public GalleryItem$ImageMediaItem(
            long id, String path, String title, long dateTaken, long size, int status,
            int rotation) {
        super(id, path, title, dateTaken, size, status, rotation);
    }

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
        dest.writeString(path);
        dest.writeString(title);
        dest.writeLong(size);
        dest.writeLong(id);
        dest.writeLong(dateTaken);
        dest.writeInt(status);
    }
}
