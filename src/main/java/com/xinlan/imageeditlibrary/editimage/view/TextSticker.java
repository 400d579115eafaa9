package com.xinlan.imageeditlibrary.editimage.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.xinlan.imageeditlibrary.dragon.TextStyle;

/**
 * A text sticker drawn from a TextStyle: the text at its size and colour (alpha 0..1 as opacity,
 * the filter on the paint), an outline in shadowColor when strokeWidth > 0, padding around it; it
 * shows only while the style is visible. It keeps its centre when the style changes.
 */
public class TextSticker extends BaseSticker implements TextStyle.OnChangeListener {

    private TextStyle style;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TextSticker(Context context) {
        super(context);
    }

    public void setTextStyle(TextStyle style) {
        this.style = style;
        // Listens so every later style change re-measures the text through onChange.
        style.setListener(this);
        onChange();
    }

    /** Puts the sticker's centre in the middle of a view of this size. */
    public void setViewSize(int width, int height) {
        // Moves the current centre onto the view's centre; any size, scale or rotation stays as it
        // is.
        matrix.postTranslate(width / 2f - centerX(), height / 2f - centerY());
    }

    @Override
    public void onChange() {
        // Remember the centre before the box is resized, then move it back, so the sticker grows
        // or shrinks about its centre.
        float cx = centerX();
        float cy = centerY();
        paint.setTextSize(style.getSize());
        String text = style.getText() == null ? "" : style.getText();
        Paint.FontMetrics metrics = paint.getFontMetrics();
        contentWidth = paint.measureText(text) + 2 * style.getPadding();
        // Ascent is negative, so descent - ascent is the full line height, plus padding above and
        // below.
        contentHeight = metrics.descent - metrics.ascent + 2 * style.getPadding();
        matrix.postTranslate(cx - centerX(), cy - centerY());
    }

    /** The text alone, through matrix, on a canvas already set up by the caller. */
    public void drawContent(Canvas canvas) {
        if (!isActive() || !style.isVisible() || style.getText() == null) {
            return;
        }
        canvas.save();
        canvas.concat(matrix);
        float x = style.getPadding();
        // Baseline: ascent is negative, so the top of the text lands padding below the box's top.
        float y = style.getPadding() - paint.getFontMetrics().ascent;
        paint.setColorFilter(style.getFilter());
        // The outline is drawn first, so the fill covers its inner half.
        if (style.getStrokeWidth() > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(style.getStrokeWidth());
            paint.setColor(style.getShadowColor());
            // setColor replaces the alpha, so alpha is applied after it: 0.5 becomes 127.
            paint.setAlpha((int) (style.getAlpha() * 255));
            canvas.drawText(style.getText(), x, y, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(style.getColor());
        paint.setAlpha((int) (style.getAlpha() * 255));
        canvas.drawText(style.getText(), x, y, paint);
        canvas.restore();
    }

    public void draw(Canvas canvas) {
        drawContent(canvas);
        // Frame and handles only while active; drawHelp also requires the sticker to be selected.
        if (isActive()) {
            drawHelp(canvas);
        }
    }

    @Override
    public int getType() {
        return TYPE_TEXT;
    }

    @Override
    public boolean isEditable() {
        return true;
    }
}
