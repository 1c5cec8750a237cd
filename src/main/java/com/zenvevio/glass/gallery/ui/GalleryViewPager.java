package com.zenvevio.glass.gallery.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;

import java.lang.reflect.Field;

/**
 * Pager whose page changes take a fixed 500 ms (FixedDurationScroller) and whose scrolling can be
 * locked.
 */
public class GalleryViewPager extends ViewPager {
    private boolean scrollable = true;

    public interface PageSelectionListener extends ViewPager.OnPageChangeListener {
    }

    public GalleryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            field.set(this, new FixedDurationScroller(context, new DecelerateInterpolator()));
        } catch (ReflectiveOperationException e) {
            // keeps ViewPager's own scroller
        }
    }

    public void setPageSelectionListener(PageSelectionListener listener) {
        addOnPageChangeListener(listener);
    }

    public void switchToItem(int item, boolean smooth) {
        setCurrentItem(item, smooth);
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return scrollable && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return scrollable && super.onTouchEvent(ev);
    }
}
