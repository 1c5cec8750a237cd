/*
 * Gives grid items spacing on their right side, and on their top for every item after the first
 * row.
 */
package com.zenvevio.glass.gallery.ui;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int spanCount;
    private int spacing;

    public GridSpacingItemDecoration(int spanCount, int spacing) {
        this.spacing = spacing;
        this.spanCount = spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int pos = parent.getChildAdapterPosition(view);
        // A view with no adapter position, for example one being removed, gets no offsets.
        if (pos == RecyclerView.NO_POSITION) {
            return;
        }

        outRect.right = spacing;
        // Example: spanCount 3 gives positions 0 to 2 no top gap and position 3 onward a top gap;
        // the left side is never set, so the first column has none.
        if (pos >= spanCount) {
            outRect.top = spacing;
        }
    }
}
