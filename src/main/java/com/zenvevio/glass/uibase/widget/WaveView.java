/*
 * Animates expanding, fading circles centered in the view by redrawing itself about every 16 ms.
 * Each onDraw may add a new ring start time, then draws every ring still within its duration and
 * drops finished ones. start() begins the loop. stop() only stops new rings: the existing ones
 * finish fading before the loop ends.
 */
package com.zenvevio.glass.uibase.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.zenvevio.glass.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Rings that grow from the initial to the maximum radius while fading out; a new ring starts every
 * half duration while running.
 */
public class WaveView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * These are ring start times in milliseconds, oldest first.
     */
    private final List<Long> ringStarts = new ArrayList<>();
    private float initialRadius;
    private float maxRadius;
    /**
     * With the default 2000 ms duration, a new ring starts every 1000 ms, so about two rings are
     * visible at once.
     */
    private long duration = 2000;
    private boolean running = false;
    /**
     * This starts at 0, so the first frame after start() adds a ring immediately.
     */
    private long lastRingTime;

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(getResources().getColor(R.color.app_color));
    }

    public void setInitialRadius(int radius) {
        initialRadius = radius;
    }

    public void setMaxRadius(int radius) {
        maxRadius = radius;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setStyle(Paint.Style style) {
        paint.setStyle(style);
    }

    public void setStrokeWidth(int width) {
        paint.setStrokeWidth(width);
    }

    public void start() {
        if (!running) {
            running = true;
            invalidate();
        }
    }

    public void stop() {
        running = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long now = System.currentTimeMillis();
        // Rings are spaced duration / 2 apart, measured from the last ring added, not on a fixed
        // clock. A late frame therefore delays every later ring.
        if (running && now - lastRingTime >= duration / 2) {
            ringStarts.add(now);
            lastRingTime = now;
        }
        Iterator<Long> it = ringStarts.iterator();
        while (it.hasNext()) {
            // For a ring 500 ms old with a duration of 2000, the fraction is 0.25. That gives an
            // alpha of 191 and a radius a quarter of the way from the initial to the maximum
            // radius.
            float fraction = (now - it.next()) / (float) duration;
            if (fraction >= 1f) {
                // A ring at or past its full duration is removed, so the list only holds visible
                // rings.
                it.remove();
                continue;
            }
            paint.setAlpha((int) (255 * (1f - fraction)));
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f,
                    initialRadius + (maxRadius - initialRadius) * fraction, paint);
        }
        // The loop keeps posting frames while running, or until the last ring has faded after
        // stop(). With no rings and not running, it ends on its own.
        if (running || !ringStarts.isEmpty()) {
            postInvalidateDelayed(16);
        }
    }
}
