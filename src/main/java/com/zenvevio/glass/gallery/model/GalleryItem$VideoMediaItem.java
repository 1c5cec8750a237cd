package com.zenvevio.glass.gallery.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.MiscUtils;

public class GalleryItem$VideoMediaItem extends GalleryItem$MediaItem {

    /**
     * Field order must mirror writeToParcel below: path, title, size, id, dateTaken, status.
     * rotation is not parceled and reads back as 0.
     */
    public static final Parcelable.Creator<GalleryItem$MediaItem>
            CREATOR = new Parcelable.Creator<GalleryItem$MediaItem>() {
        public GalleryItem$MediaItem createFromParcel(Parcel in) {
            GalleryItem$MediaItem item = new GalleryItem$VideoMediaItem(0, null, null, 0, 0, 0, 0);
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

    @Override
    public String getTitle() {
        if (!MiscUtils.isEmptyString(title)) {
            return title;
        }
        return path;
    }

    public GalleryItem$VideoMediaItem() {
        super(0, null, null, 0, 0, 0, 0);
    }

    public GalleryItem$VideoMediaItem(
            long id, String path, String title, long dateTaken, long size, int status,
            int rotation) {
        super(id, path, title, dateTaken, size, status, rotation);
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
        dest.writeString(path);
        dest.writeString(title);
        dest.writeLong(size);
        dest.writeLong(id);
        dest.writeLong(dateTaken);
        dest.writeInt(status);
    }
}
