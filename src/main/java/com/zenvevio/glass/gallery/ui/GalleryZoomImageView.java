/*
 * Shows a bitmap through one Matrix it owns, supporting pinch zoom, drag panning, double-tap zoom
 * steps and a single-tap click. setBitmap fits the image with fitToView, and onDraw pushes the
 * matrix to the view on each draw, redoing the fit if the view had no size earlier. onTouch feeds
 * the tap and scale detectors, then pans; onScale and ZoomAnimator scale around a focus point and
 * re-anchor through constrainTranslation, while pans are clamped by clampEdges. While the image is
 * larger than the view, the parent is asked not to intercept touches.
 */
package com.zenvevio.glass.gallery.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import skin.support.widget.SkinCompatImageView;

@SuppressLint("AppCompatCustomView")
public class GalleryZoomImageView extends SkinCompatImageView
        implements ScaleGestureDetector.OnScaleGestureListener,
        View.OnTouchListener {

    /**
     * Scale chosen by the last fitToView; pinch zoom never goes below it, and the double-tap cycle
     * returns to it.
     */
    private float initScale = 1.0F;
    /**
     * Average pointer position of the last processed event, the anchor that pan deltas are
     * measured from.
     */
    private float lastX, lastY;
    private boolean dragging;
    /**
     * A change in pointer count resets the anchor, so adding or lifting a finger does not make the
     * image jump.
     */
    private int lastPointerCount;
    /**
     * True while a ZoomAnimator runs; double taps are ignored until it lands.
     */
    private boolean isAnimating;
    private OnClickListener clickListener;

    /**
     * Scratch array reused by getScale to read the matrix without allocating.
     */
    private final float[] matrixValues = new float[9];
    private ScaleGestureDetector scaleDetector = null;
    private final Matrix matrix = new Matrix();
    /**
     * Reset on every drag move, then cleared for an axis where the image is smaller than the view;
     * clampEdges only clamps allowed axes.
     */
    private boolean allowVerticalPan = true;
    private boolean allowHorizontalPan = true;
    /**
     * Set when fitToView ran without a bitmap or a laid-out size, so onDraw retries the fit.
     */
    private boolean needsReset;

    protected Bitmap bitmap;
    private GestureDetector gestureDetector;

    public GalleryZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The image matrix only takes effect with the MATRIX scale type.
        super.setScaleType(ImageView.ScaleType.MATRIX);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Confirmed only after the double-tap timeout passes, so a double tap never also
                // clicks.
                if (clickListener != null) {
                    clickListener.onClick(GalleryZoomImageView.this);
                    return true;
                }
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (isAnimating) {
                    return true;
                }
                float cx = e.getX();
                float cy = e.getY();
                float initTarScale = 2f;
                float maximumTarScale = 4f;
                // Targets are 2x and 4x, or 2 and 4 times initScale when the fit enlarged the
                // image; for example, initScale 1.5 gives 3 and 6.
                if (initScale > 1f) {
                    initTarScale = initScale * 2f;
                    maximumTarScale = initScale * 4f;
                }
                // Cycle: fit -> 2x -> 4x -> fit
                float tarScale = initScale;
                // With initScale 0.5 the targets are 2 and 4: from 0.5 it zooms to 2, from 2 to 4,
                // and from 4 or above back to 0.5.
                if (getScale() < initTarScale) {
                    tarScale = initTarScale;
                } else if (getScale() >= initTarScale && getScale() < maximumTarScale) {
                    tarScale = maximumTarScale;
                }

                // The runnable only runs later on the UI thread, so setting isAnimating after
                // posting still happens before the first step.
                postDelayed(new ZoomAnimator(tarScale, cx, cy), 16L);
                isAnimating = true;
                return true;
            }

        });
        scaleDetector = new ScaleGestureDetector(context, this);
        setOnTouchListener(this);
    }

    /**
     * Maps the drawable's intrinsic bounds through the matrix to get where the image sits on
     * screen; with no drawable it returns an empty rect at the origin.
     */
    private RectF getMatrixRectF() {
        RectF rectF = new RectF();
        Drawable d = getDrawable();
        if (null != d) {
            rectF.set(0.0F, 0.0F, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            matrix.mapRect(rectF);
        }

        return rectF;
    }

    /**
     * On an axis where the image is at least as large as the view, it closes any gap at either
     * edge; on an axis where the image is smaller, it centers the image instead.
     */
    private void constrainTranslation() {
        RectF rect = getMatrixRectF();
        int width = getWidth();
        int height = getHeight();
        float deltaX = 0.0F;
        float deltaY = 0.0F;
        if (rect.width() >= width) {
            if (rect.left > 0.0F) {
                deltaX = -rect.left;
            }

            if (rect.right < width) {
                deltaX = width - rect.right;
            }
        }

        if (rect.height() >= height) {
            if (rect.top > 0.0F) {
                deltaY = -rect.top;
            }

            if (rect.bottom < height) {
                deltaY = height - rect.bottom;
            }
        }

        if (rect.width() < width) {
            // Example: view width 1000 and image spanning 100 to 700 (width 600) give deltaX = 500
            // - 700 + 300 = 100, moving it to 200 to 800.
            deltaX = width * 0.5F - rect.right + 0.5F * rect.width();
        }

        if (rect.height() < height) {
            deltaY = height * 0.5F - rect.bottom + 0.5F * rect.height();
        }

        matrix.postTranslate(deltaX, deltaY);
    }

    /**
     * Unlike constrainTranslation this never centers; it only closes edge gaps on allowed axes,
     * and when both edges on one axis show a gap, the bottom or right check wins.
     */
    private void clampEdges() {
        RectF rect = getMatrixRectF();
        float width = getWidth();
        float height = getHeight();
        float deltaX = 0.0F, deltaY = 0.0F;

        if (rect.top > 0.0F && allowVerticalPan) {
            deltaY = -rect.top;
        }

        if (rect.bottom < height && allowVerticalPan) {
            deltaY = height - rect.bottom;
        }

        if (rect.left > 0.0F && allowHorizontalPan) {
            deltaX = -rect.left;
        }

        if (rect.right < width && allowHorizontalPan) {
            deltaX = width - rect.right;
        }

        matrix.postTranslate(deltaX, deltaY);
    }

    /**
     * Reads only the X scale; every scale applied here is uniform, so it stands for both axes.
     */
    public final float getScale() {
        matrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    /**
     * fitToView runs before setImageBitmap so the matrix is ready when the new drawable first
     * draws.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        fitToView();
        setImageBitmap(bitmap);
        invalidate();
    }

    /**
     * Starts from identity, centers the bitmap's pixel size in the view, then scales about the
     * view center. Images under half the view on both axes get 1.5x. Images larger on any axis, or
     * smaller on both, are fitted inside by the smaller ratio. Otherwise the scale stays 1.
     * Example: view 1080x1920 and bitmap 4000x3000 give min(0.27, 0.64) = 0.27.
     */
    public void fitToView() {
        matrix.reset();
        int width = getWidth();
        int height = getHeight();

        if (bitmap == null || width == 0 || height == 0) {
            needsReset = true;
            return;
        }
        needsReset = false;
        int dx = 0;
        int dy = 0;
        int baseWidth = bitmap.getWidth();
        int baseHeight = bitmap.getHeight();

        float scale = 1.0F;
        if (baseWidth < width / 2 && baseHeight < height / 2) {
            scale = 1.5f;
        } else if (baseWidth > width || baseHeight > height || baseWidth < width && baseHeight < height) {
            scale = Math.min(1.0f * width / baseWidth, 1.0f * height / baseHeight);
        }
        initScale = scale;

        // Integer division, so an odd size difference drops half a pixel.
        dx = (width - baseWidth) / 2;
        dy = (height - baseHeight) / 2;

        matrix.postTranslate(dx, dy);
        // Scaling about the view center keeps the centered image centered.
        matrix.postScale(scale, scale, getWidth() / 2, getHeight() / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (needsReset) {
            fitToView();
        }
        // Other methods only change the matrix and invalidate; it reaches the view here on each
        // draw.
        setImageMatrix(matrix);
        super.onDraw(canvas);
    }

    @SuppressLint("NewApi")
    public boolean onScale(ScaleGestureDetector detector) {
        float scale = getScale();
        float scaleFactor = detector.getScaleFactor();
        Drawable d = getDrawable();
        if (d == null) {
            return true;
        }

        // Only zooms in below 4x or out above initScale, then clips the factor so the result stays
        // within initScale to 4. Example: at scale 3.5 with factor 1.2 the result would be 4.2, so
        // the factor becomes 4/3.5, about 1.14.
        if (scale < 4.0F && scaleFactor > 1.0F || scale > initScale && scaleFactor < 1.0F) {
            if (scaleFactor * scale < initScale) {
                scaleFactor = initScale / scale;
            }

            if (scaleFactor * scale > 4.0F) {
                scaleFactor = 4.0F / scale;
            }

            matrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
            // Scaling about the fingers' focus can expose edges, so the image is re-anchored or
            // recentered.
            constrainTranslation();
            invalidate();
        }

        return true;
    }

    /**
     * Returning true lets the detector go on to deliver onScale for this gesture.
     */
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // When the tap detector reports the event handled, such as the second down of a double
        // tap, scaling and panning skip that event.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }

        this.scaleDetector.onTouchEvent(event);
        int pointerCount = event.getPointerCount();
        float x = 0.0F;
        float y = 0.0F;

        // Averaging all pointers pans a multi-finger drag by its midpoint.
        for (int i = 0; i < pointerCount; ++i) {
            x += event.getX(i);
            y += event.getY(i);
        }

        x /= pointerCount;
        y /= pointerCount;
        if (pointerCount != lastPointerCount) {
            dragging = false;
            lastX = x;
            lastY = y;
        }

        lastPointerCount = pointerCount;
        RectF rect = getMatrixRectF();
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE: {
                // While the image overflows the view, the parent must not steal the drag.
                if (rect.width() > getWidth() || rect.height() > getHeight()) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }

                float deltaX = x - lastX;
                float deltaY = y - lastY;
                if (!dragging) {
                    dragging = exceedsTouchSlop(deltaX, deltaY);
                }

                if (dragging) {
                    if (getDrawable() != null) {
                        // At the left edge dragging right, or at the right edge dragging left, the
                        // parent may intercept again and take over the drag.
                        if (getMatrixRectF().left >= 0.0F && deltaX > 0.0F) {
                            getParent().requestDisallowInterceptTouchEvent(false);
                        }

                        if (getMatrixRectF().right <= getWidth() && deltaX < 0.0F) {
                            getParent().requestDisallowInterceptTouchEvent(false);
                        }

                        // For an axis where the image is smaller than the view, movement on that
                        // axis is dropped, and clampEdges leaves that axis unclamped.
                        allowHorizontalPan = allowVerticalPan = true;
                        if (rect.width() < getWidth()) {
                            allowHorizontalPan = false;
                            deltaX = 0.0F;
                        }

                        if (rect.height() < getHeight()) {
                            allowVerticalPan = false;
                            deltaY = 0.0F;
                        }

                        matrix.postTranslate(deltaX, deltaY);
                        // Closes any gap the translation opened on the allowed axes.
                        clampEdges();
                        invalidate();
                    }
                }

                // Until the drag starts, the anchor stays put, so a slow drag still adds up to the
                // slop.
                if (dragging) {
                    lastX = x;
                    lastY = y;
                }
                return true;
            }
            case MotionEvent.ACTION_DOWN: {
                if (rect.width() > getWidth() || rect.height() > getHeight()) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }

                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Zeroing the count makes the next gesture's first event reset the anchor and the
                // dragging flag.
                lastPointerCount = 0;
                return true;
            default:
                return true;
        }
    }

    /**
     * Compares straight-line distance with the system's scaled touch slop, in pixels.
     */
    private boolean exceedsTouchSlop(float deltaX, float deltaY) {
        double distance = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
        return distance >= ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    /**
     * Clears only the shown drawable; the bitmap field and the matrix are left as they are.
     */
    public void clearBitmap() {
        setImageBitmap(null);
    }

    /**
     * Kept for onSingleTapConfirmed instead of passing it to the view, because onTouch consumes
     * every event, so the view's standard click handling never runs.
     */
    @Override
    public void setOnClickListener(@Nullable OnClickListener l) {
        this.clickListener = l;
    }

    /**
     * Steps the scale by 7% every 16 ms toward targetScale around the tap point, then corrects the
     * overshoot. Example: from 1 to 2 takes 11 steps, reaching about 2.10, then a final scale of
     * about 0.95 lands on 2.
     */
    private class ZoomAnimator implements Runnable {
        private float targetScale;
        private float focusX;
        private float focusY;
        private float scaleStep;

        public ZoomAnimator(float zoomScale, float focusX, float focusY) {
            this.targetScale = zoomScale;
            this.focusX = focusX;
            this.focusY = focusY;
            // The direction is fixed once, from the scale at the moment the animator is created.
            if (getScale() < zoomScale) {
                this.scaleStep = 1.07f;
            } else {
                this.scaleStep = 0.93f;
            }

        }

        public void run() {
            matrix.postScale(scaleStep, scaleStep, focusX, focusY);
            constrainTranslation();
            float nowScale = getScale();
            if (scaleStep > 1.0f && nowScale < targetScale || scaleStep < 1.0f && targetScale < nowScale) {
                postDelayed(this, 16L);
            } else {
                // Snap exactly onto the target scale
                float deltaScale = 1.0F * targetScale / nowScale;
                matrix.postScale(deltaScale, deltaScale, focusX, focusY);
                constrainTranslation();
                // The flag clears only here, so double taps resume once the animation lands.
                isAnimating = false;
            }

            invalidate();
        }
    }


}
