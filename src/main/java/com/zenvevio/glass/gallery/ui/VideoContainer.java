/*
 * Makes a RelativeLayout that turns touches on itself into single-tap and double-tap callbacks on
 * a ComboTouchListener, using a GestureDetector built in the three-argument constructor. Each
 * touch down also runs performClick, and every event goes to the detector.
 */
package com.zenvevio.glass.gallery.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import app.common.AppProperties;

public class VideoContainer extends RelativeLayout {
    private GestureDetector gestureDetector;
    private ComboTouchListener listener;

    public VideoContainer(Context context, AttributeSet attrs) {
        // Delegating here means setupGestures runs for layout inflation too; otherwise
        // gestureDetector would stay null.
        this(context, attrs, 0);
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Click listeners therefore fire at touch start, before the tap is classified.
            performClick();
        }
        // Because onDown returns true, the detector claims DOWN and the layout keeps receiving the
        // rest of the gesture.
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void setupGestures() {
        // The detector is built with the context from AppProperties, not the view's own context.
        gestureDetector = new GestureDetector(AppProperties.getInstance().getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override public boolean onDoubleTap(MotionEvent e) {
                        // With no listener, taps are still consumed but not reported.
                        if (listener != null) listener.onDoubleTap();
                        return true;
                    }

                    @Override public boolean onDown(MotionEvent e) {
                        return true;
                    }

                    // Fires only after the double-tap timeout passes, so it never accompanies
                    // onDoubleTap.
                    @Override public boolean onSingleTapConfirmed(MotionEvent e) {
                        if (listener != null) listener.onSingleTap();
                        return true;
                    }
                });
    }

    public VideoContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupGestures();
    }

    public interface ComboTouchListener {
        void onDoubleTap();
        void onSingleTap();
    }

    public void setOnComboTouchListener(ComboTouchListener listener) {
        this.listener = listener;
    }
}
