/*
 * Extends the zoom view so its bitmap comes from an RxJava Observable: setSource observes it on
 * the main thread, and each emitted bitmap goes to setBitmap. If the shown bitmap has been
 * recycled by draw time, it resubscribes to reload it, and draw exceptions are logged rather than
 * thrown.
 */
package com.zenvevio.glass.gallery.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Actions;

import log.Logger;

public class GalleryZoomSafeImageView extends GalleryZoomImageView {

    /**
     * Already moved to the main thread by setSource; null until setSource is called.
     */
    Observable<Bitmap> source;
    Subscription subscription;

    public GalleryZoomSafeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void unsubscribe() {
        if (subscription != null) {
            subscription.unsubscribe();
            subscription = null;
        }
    }

    private void subscribe() {
        // Dropping the old subscription first keeps at most one live at a time.
        unsubscribe();

        // Passing Actions.empty() as the error handler drops source errors; without it, RxJava 1
        // would throw OnErrorNotImplementedException.
        subscription = source.subscribe(new Action1<Bitmap>() {
            @Override public void call(Bitmap bitmap) {
                GalleryZoomSafeImageView.this.setBitmap(bitmap);
            }
        }, Actions.empty());
    }

    @Override public void clearBitmap() {
        super.clearBitmap();
        unsubscribe();
    }

    @Override protected void onDraw(Canvas canvas) {
        // Reload from the source when the shown bitmap was recycled
        if (bitmap != null && bitmap.isRecycled()) {
            subscribe();
        }
        try {
            super.onDraw(canvas);
        } catch (Exception e) {
            Logger.d("ZoomSafeImageView", "draw failed", e);
        }
    }

    public void setSource(Observable<Bitmap> source) {
        unsubscribe();
        // Clears the old image so a stale bitmap is not shown while the new source loads.
        setBitmap(null);
        this.source = source.observeOn(AndroidSchedulers.mainThread());
        subscribe();
    }
}
