/*
 * Draws the current progress as centred text, such as "42%", over a determinate horizontal bar.
 */
package com.selnotec.xiquku.plugin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A horizontal progress bar from 0 to 100 that writes the percentage over itself. A negative
 * progress (the download failure callback passes -1) shows an empty bar.
 */
public class PercentProgressBar extends ProgressBar {

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PercentProgressBar(Context context) {
        this(context, null);
    }

    public PercentProgressBar(Context context, AttributeSet attrs) {
        // Passing the horizontal style attribute makes a bar rather than a spinner, even when no
        // style is given in XML.
        this(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    public PercentProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setIndeterminate(false);
        setMax(100);
        textPaint.setColor(0xFF333333);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Sized at 12sp, so it follows the user's font scale.
        textPaint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        String text = getProgress() + "%";
        // Centres the text vertically: ascent is negative, so with height 40, ascent -11 and
        // descent 3 the baseline is 20 + 4 = 24.
        float y = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, getWidth() / 2f, y, textPaint);
    }
}
