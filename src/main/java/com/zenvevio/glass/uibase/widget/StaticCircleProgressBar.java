/*
 * Draws a full grey ring as a track with a colored arc over it, for a progress value clamped to
 * 0..100. setProgress redraws immediately.
 */
package com.zenvevio.glass.uibase.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.zenvevio.glass.R;

/**
 * Ring showing a progress of 0 to 100 as an arc over a grey track.
 */
public class StaticCircleProgressBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress;

    public StaticCircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is 4 dp, converted to pixels with the screen density.
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    public void setProgress(int progress) {
        // Out-of-range values are clamped: 150 becomes 100, and -5 becomes 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The bounds are inset by half the stroke, so the stroke, which is centered on the oval,
        // stays inside the view instead of being clipped at its edges.
        float inset = paint.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        paint.setColor(0xFFDDDDDD);
        canvas.drawArc(bounds, 0, 360, false, paint);
        paint.setColor(getResources().getColor(R.color.app_color));
        // The arc starts at -90 degrees, the top of the ring, and sweeps clockwise by progress ×
        // 3.6 degrees. A progress of 25 sweeps 90 degrees, and 100 draws a full circle.
        canvas.drawArc(bounds, -90, progress * 3.6f, false, paint);
    }
}
