/*
 * Handler bound to the given looper; loadBitmap wraps the decode in an Observable scheduled on
 * that same looper, so the decode runs there once subscribed. release drops this handler's queued
 * callbacks and messages, since a null token matches all of them.
 */
package app.gallery.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.zenvevio.glass.gallery.model.GalleryItem;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Decodes the pager's bitmaps on the looper it is given.
 */
public class MessageHandler extends Handler {

    public MessageHandler(Looper looper) {
        super(looper);
    }

    public void release() {
        removeCallbacksAndMessages(null);
    }

    /**
     * A photo is decoded from its file, a video shows its thumbnail.
     */
    public Observable<Bitmap> loadBitmap(GalleryItem.MediaItem item) {
        // Videos are capped at 1080 pixels on the longer side, photos at 2048.
        return Observable.fromCallable(() -> item.isVideo()
                ? decodeVideoThumb(item.getThumbPath(), item.getPath(), 1080)
                : decodeFile(item.getPath(), 2048))
                .subscribeOn(AndroidSchedulers.from(getLooper()));
    }

    /**
     * Decodes a file scaled down by powers of two until its longer side is at most maxSide.
     */
    public static Bitmap decodeFile(String path, int maxSide) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // Example: with 4000x3000 and maxSide 2048, 4000/1 exceeds 2048, so the size doubles to 2,
        // and 2000 then fits. An unreadable file reports sizes of -1, stays at 1 and decodes to
        // null.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > maxSide) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The stored thumbnail, else a frame taken from the video.
     */
    public static Bitmap decodeVideoThumb(String thumbPath, String videoPath, int maxSide) {
        Bitmap bitmap = decodeFile(thumbPath, maxSide);
        // Only the stored thumbnail is capped at maxSide; the fallback frame comes at MINI_KIND
        // size.
        return bitmap != null ? bitmap
                : ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
    }
}
