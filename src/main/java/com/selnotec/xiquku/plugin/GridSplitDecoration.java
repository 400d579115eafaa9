package com.selnotec.xiquku.plugin;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Even spacing for a GridLayoutManager grid of {@code spanCount} columns: {@code horizontalSpacing}
 * between and beside the columns, {@code verticalSpacing} above the first row and under each row.
 * A full-width item (the list footer) gets no side spacing.
 */
public class GridSplitDecoration extends RecyclerView.ItemDecoration {

    private final int spanCount;
    private final int horizontalSpacing;
    private final int verticalSpacing;

    public GridSplitDecoration(int spanCount, int horizontalSpacing, int verticalSpacing) {
        this.spanCount = spanCount;
        this.horizontalSpacing = horizontalSpacing;
        this.verticalSpacing = verticalSpacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) view.getLayoutParams();
        int spanIndex = params.getSpanIndex();
        int position = parent.getChildAdapterPosition(view);
        // A full-span item, such as the footer, gets only the bottom gap and no side spacing.
        if (params.getSpanSize() >= spanCount) {
            outRect.set(0, 0, 0, verticalSpacing);
            return;
        }
        // Each column gives up part of the edge spacing so every gap comes out equal. With 3
        // columns and a spacing of 30, column 0 is 30/10, column 1 is 20/20 and column 2 is 10/30
        // (left/right). Every gap is then 30.
        outRect.left = horizontalSpacing - spanIndex * horizontalSpacing / spanCount;
        outRect.right = (spanIndex + 1) * horizontalSpacing / spanCount;
        // Only the first spanCount positions get the top gap. Position -1, an item being removed,
        // gets none.
        if (position >= 0 && position < spanCount) {
            outRect.top = verticalSpacing;
        }
        outRect.bottom = verticalSpacing;
    }
}
