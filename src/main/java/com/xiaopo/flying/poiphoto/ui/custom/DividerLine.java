/*
 * Draws a horizontal divider under each visible RecyclerView child. It runs in the decoration pass
 * after the items are drawn, so each line sits on top of them. Its paint and height are kept in
 * fields that the drawing loop reads on every frame.
 */
package com.xiaopo.flying.poiphoto.ui.custom;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.recyclerview.widget.RecyclerView;

public class DividerLine extends RecyclerView.ItemDecoration{
    private final String simpleName = DividerLine.class.getSimpleName();
    @ColorInt
    private int color =  Color.BLACK;
    private int lineHeight = 1;
    /**
     * This is the Paint used in onDrawOver. setColor changes this object's colour, while setPaint
     * replaces the object itself.
     */
    private Paint paint = new Paint();

    public void setColor(@ColorInt int color) {
        this.color = color;
        paint.setColor(color);
    }

    public @ColorInt int getColor() {
        return color;
    }

    public void setPaint(Paint paint) {
        this.paint = paint;
    }

    /**
     * 在条目之上绘制分隔条（自由选择） or 重载 onDraw（覆盖于条目之下）
     * @param c canvas
     * @param parent recyclerView
     * @param state
     */
    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        //每个item里的子条目数量（所有的都加绘上分隔条，否则为childCount-1）
        final int childCount = parent.getChildCount();
        for(int i=0; i<childCount; ++i){
            View child = parent.getChildAt(i);

            //取ViewGroup的layoutParams（布局参数）, 这个属性是必须的，它确定ViewGroup的子视图参考于它的父viewGroup。
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();
            // The line starts just below the child's bottom margin. For example, a child ending at
            // y=200 with bottomMargin 8 and lineHeight 1 gets a rect from y=208 to 209. It spans
            // the parent's width minus its left and right padding.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + lineHeight;
            c.drawRect(left, top, right, bottom, paint);
        }
    }

    public int getLineHeight() {
        return lineHeight;
    }

    public void setLineHeight(int lineHeight) {
        this.lineHeight = lineHeight;
    }
}
