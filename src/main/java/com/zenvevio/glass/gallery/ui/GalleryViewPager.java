/*
 * ViewPager subclass that swaps in a custom scroller through reflection. It also exposes renamed
 * wrappers for adding a listener, changing page and locking scrolling.
 */
package com.zenvevio.glass.gallery.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;

import com.zenvevio.glass.uibase.widget.CustomViewPager;

import java.lang.reflect.Field;

/**
 * Pager whose page changes take a fixed 500 ms (FixedDurationScroller) and whose scrolling can be
 * locked.
 */
public class GalleryViewPager extends CustomViewPager {
    public interface PageSelectionListener extends ViewPager.OnPageChangeListener {
    }

    public GalleryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            // ViewPager keeps its scroller in the private field mScroller, so the replacement is
            // set by reflection in the constructor, before any page change uses it; a missing or
            // inaccessible field lands in the catch below.
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            field.set(this, new FixedDurationScroller(context, new DecelerateInterpolator()));
        } catch (ReflectiveOperationException e) {
            // keeps ViewPager's own scroller
        }
    }

    public void setPageSelectionListener(PageSelectionListener listener) {
        // Adds rather than replaces, so each call registers one more listener.
        addOnPageChangeListener(listener);
    }

    public void switchToItem(int item, boolean smooth) {
        // With smooth false the pager jumps straight to the page without animating.
        setCurrentItem(item, smooth);
    }

    public void setScrollable(boolean scrollable) {
        setCanScroll(scrollable);
    }
}
