package com.xinlan.imageeditlibrary.editimage.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * A picture sticker: the bitmap drawn through matrix.
 */
public class ImageSticker extends BaseSticker {

    private Bitmap bitmap;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public ImageSticker(Context context) {
        super(context);
    }

    /** Places the bitmap at its own size in the middle of the parent view, selected. */
    public void init(Bitmap bitmap, View parent) {
        this.bitmap = bitmap;
        contentWidth = bitmap.getWidth();
        contentHeight = bitmap.getHeight();
        matrix.reset();
        // Centres the bitmap: in a 1080x1920 parent a 400x300 bitmap is moved by (340, 810). The
        // parent must be laid out; with width and height 0 the bitmap sits up and to the left of
        // the origin.
        matrix.postTranslate((parent.getWidth() - contentWidth) / 2, (parent.getHeight() - contentHeight) / 2);
        setSelected(true);
    }

    public void draw(Canvas canvas) {
        // An inactive sticker draws nothing, frame included.
        if (!isActive()) {
            return;
        }
        canvas.drawBitmap(bitmap, matrix, paint);
        drawHelp(canvas);
    }

    @Override
    public int getType() {
        return TYPE_IMAGE;
    }

    @Override
    public boolean isEditable() {
        return false;
    }
}
