package com.selnotec.xiquku.plugin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.selnotec.xiquku.R;

/**
 * A tab strip whose children are the tab labels: it draws a bar along its bottom edge under the
 * current tab and moves it with the pager's scroll ({@link #onPageScrolled}).
 */
public class ViewPagerIndicator extends LinearLayout {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int barHeight;
    private int position;
    private float offset;

    public ViewPagerIndicator(Context context) {
        this(context, null);
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Clears the will-not-draw flag a LinearLayout starts with, so this view's drawing is not
        // skipped.
        setWillNotDraw(false);
        barHeight = Math.round(3 * context.getResources().getDisplayMetrics().density);
        paint.setColor(ContextCompat.getColor(context, R.color.indicator_bar_color));
    }

    /** Moves the bar to page {@code position} plus {@code offset} (0..1) of the way to the next. */
    public void onPageScrolled(int position, float offset) {
        this.position = position;
        this.offset = offset;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The bar is drawn after the children, so it sits on top of the labels.
        super.dispatchDraw(canvas);
        // At least 1, so a strip with no children does not divide by zero.
        int count = Math.max(1, getChildCount());
        float tabWidth = (float) getWidth() / count;
        // Assumes tabs of equal width. With a width of 300, 3 tabs, position 1 and offset 0.5, the
        // bar runs from 150 to 250.
        float left = (position + offset) * tabWidth;
        canvas.drawRect(left, getHeight() - barHeight, left + tabWidth, getHeight(), paint);
    }
}
