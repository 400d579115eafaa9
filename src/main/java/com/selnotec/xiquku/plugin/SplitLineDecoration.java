/*
 * Reserves a strip after each child in getItemOffsets, then paints a rectangle in that strip in
 * onDraw. Both methods read the same orientation and lineSize, so the space and the line always
 * match. The inset shortens the line at its start edge only.
 */
package com.selnotec.xiquku.plugin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selnotec.xiquku.R;

/**
 * A thin split line after each item: under it for a VERTICAL list, at its right for a HORIZONTAL
 * one. With {@code inset} true the line starts 15dp in (lists whose rows begin with a picture).
 */
public class SplitLineDecoration extends RecyclerView.ItemDecoration {

    private final int orientation;
    private final int lineSize;
    private final int inset;
    private final Paint paint = new Paint();

    public SplitLineDecoration(Context context, int orientation, boolean inset) {
        this.orientation = orientation;
        float density = context.getResources().getDisplayMetrics().density;
        // Half a dp, rounded, but never below one pixel: density 3 gives round(1.5) = 2 and
        // density 0.75 gives round(0.375) = 0, which is raised to 1.
        this.lineSize = Math.max(1, Math.round(0.5f * density));
        // At density 3 this is 45 px.
        this.inset = inset ? Math.round(15 * density) : 0;
        paint.setColor(ContextCompat.getColor(context, R.color.split_line_color));
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Any orientation other than VERTICAL is treated as horizontal.
        if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, 0, 0, lineSize);
        } else {
            outRect.set(0, 0, lineSize, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (orientation == LinearLayoutManager.VERTICAL) {
                // The line starts past the bottom margin and follows the row's translation, so it
                // moves with rows while they animate.
                int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
                c.drawRect(child.getLeft() + inset, top, child.getRight(), top + lineSize, paint);
            } else {
                int left = child.getRight() + params.rightMargin + Math.round(child.getTranslationX());
                // In a horizontal list, the inset moves the line's top down instead of its left
                // edge in.
                c.drawRect(left, child.getTop() + inset, left + lineSize, child.getBottom(), paint);
            }
        }
    }
}
