/*
 * Spaces grid items: each item gets half the space on its left and the full space below. An item
 * whose layout position is a multiple of count instead gets no left inset and half the space on
 * its right.
 */
package cc.raldebex.raldebex.util;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Grid spacing: half the space between columns, full space below each item.
 */
public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
    int space;
    int count;

    public SpacesItemDecoration(int space, int count) {
        this.space = space;
        this.count = count;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        outRect.left = space / 2;

        outRect.bottom = space;
        // With count 3, positions 0, 3 and 6 take this branch.
        if (parent.getChildLayoutPosition(view) % count == 0) {
            outRect.left = 0;
            outRect.right = space / 2;
        }
    }
}
