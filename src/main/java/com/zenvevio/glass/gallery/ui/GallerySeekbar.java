/*
 * Makes a seek bar whose touch input can be switched off with setSeekable, and which catches any
 * exception from the base touch handling, treating that event as unhandled.
 */
package com.zenvevio.glass.gallery.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class GallerySeekbar extends AppCompatSeekBar {

    public GallerySeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
    /**
     * Defaults to true, so seeking works until setSeekable(false) is called.
     */
    boolean seekable = true;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (seekable) {
            try {
                return super.onTouchEvent(event);
            } catch (Exception ex) {

            }
        }
        // Reached when seeking is off or the base class threw; false lets the event go to the
        // parent.
        return false;
    }

    public void setSeekable(boolean seekable) {
        this.seekable = seekable;
    }
}
