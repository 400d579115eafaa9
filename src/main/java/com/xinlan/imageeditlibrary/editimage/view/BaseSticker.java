/*
 * Holds a sticker's placement as one Matrix from the content box
 * (0,0)-(contentWidth,contentHeight) to view coordinates, along with the scale and rotation it
 * currently represents. setScale and setRotation store absolute values and post only the change to
 * the matrix, about the box's current centre, so moving, scaling and turning can be combined in
 * any order. updateTransform turns a handle drag into those two calls. Subclasses set the content
 * size and matrix and draw their content; drawHelp then adds the frame and handles, and the handle
 * rectangles used for hit tests are empty unless the sticker is selected.
 */
package com.xinlan.imageeditlibrary.editimage.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.xinlan.imageeditlibrary.dragon.Sticker;
import com.xinlan.imageeditlibrary.dragon.StickerEditor;

/**
 * What ImageSticker and TextSticker share: a content box (contentWidth x contentHeight) placed on
 * the view by matrix, which holds the translation, scale and rotation. When selected, the sticker
 * shows its frame, a delete handle on the top-left corner and a rotate/scale handle on the
 * bottom-right one; the handles only answer while shown.
 */
public abstract class BaseSticker implements Sticker {

    public Matrix matrix = new Matrix();
    protected float contentWidth;
    protected float contentHeight;
    private float scale = 1f;
    private float rotation;
    private boolean selected;
    private boolean active = true;
    private StickerEditor.EditListener editListener;
    private final float handleSize;
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint deletePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rotatePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    protected BaseSticker(Context context) {
        // 24 density-independent pixels in screen pixels; at density 2 a handle is 48 px across.
        handleSize = 24 * context.getResources().getDisplayMetrics().density;
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2);
        framePaint.setColor(Color.WHITE);
        deletePaint.setColor(Color.RED);
        rotatePaint.setColor(Color.BLUE);
    }

    /** The corners of the content box on the view: top-left, top-right, bottom-right, bottom-left. */
    private float[] corners() {
        float[] pts = {0, 0, contentWidth, 0, contentWidth, contentHeight, 0, contentHeight};
        matrix.mapPoints(pts);
        return pts;
    }

    protected float centerX() {
        float[] pts = corners();
        // Midpoint of the top-left and bottom-right corners; it stays the centre after any scale,
        // rotation or move.
        return (pts[0] + pts[4]) / 2;
    }

    protected float centerY() {
        float[] pts = corners();
        return (pts[1] + pts[5]) / 2;
    }

    /** Draws the frame and handles if selected (after the content). */
    protected void drawHelp(Canvas canvas) {
        if (!selected) {
            return;
        }
        float[] p = corners();
        canvas.drawLines(new float[]{p[0], p[1], p[2], p[3], p[2], p[3], p[4], p[5],
                p[4], p[5], p[6], p[7], p[6], p[7], p[0], p[1]}, framePaint);
        canvas.drawCircle(p[0], p[1], handleSize / 2, deletePaint);
        canvas.drawCircle(p[4], p[5], handleSize / 2, rotatePaint);
    }

    protected boolean isActive() {
        return active;
    }

    @Override
    public void updateTransform(float lastX, float lastY, float x, float y) {
        float cx = centerX();
        float cy = centerY();
        // Distances of the old and new touch points from the centre; their ratio is the scale
        // change. Example: a drag from 50 px to 100 px out doubles the scale.
        double oldLength = Math.hypot(lastX - cx, lastY - cy);
        double newLength = Math.hypot(x - cx, y - cy);
        // A touch exactly on the centre gives a zero distance; skipping the rescale then avoids a
        // zero or infinite factor, so scale never becomes 0 through this path.
        if (oldLength > 0 && newLength > 0) {
            setScale((float) (scale * newLength / oldLength));
        }
        // The change in the touch point's angle around the centre. Example: moving from due right
        // to straight down gives atan2 going from 0 to pi/2, which adds 90 degrees.
        double degrees = Math.toDegrees(Math.atan2(y - cy, x - cx) - Math.atan2(lastY - cy, lastX - cx));
        setRotation(rotation + (float) degrees);
    }

    @Override
    public float getRotation() {
        return rotation;
    }

    @Override
    public void setRotation(float r) {
        // Only the difference from the stored angle is applied, turning about the current centre,
        // so the box turns in place.
        matrix.postRotate(r - rotation, centerX(), centerY());
        rotation = r;
    }

    @Override
    public void translate(float dx, float dy) {
        matrix.postTranslate(dx, dy);
    }

    @Override
    public void setScale(float scale) {
        // A relative factor: going from scale 2 to 3 posts 1.5, about the centre.
        float factor = scale / this.scale;
        matrix.postScale(factor, factor, centerX(), centerY());
        this.scale = scale;
    }

    @Override
    public float getScale() {
        return scale;
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;
    }

    /** The box before rotation, around the sticker's centre. */
    @Override
    public RectF getBounds() {
        // Uses the scaled size around the true centre but ignores rotation, so for a turned
        // sticker this is not the screen area it covers.
        float cx = centerX();
        float cy = centerY();
        float halfWidth = contentWidth * scale / 2;
        float halfHeight = contentHeight * scale / 2;
        return new RectF(cx - halfWidth, cy - halfHeight, cx + halfWidth, cy + halfHeight);
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public void setEditListener(StickerEditor.EditListener editListener) {
        this.editListener = editListener;
    }

    private RectF handleAt(float x, float y) {
        // With nothing selected the rectangle is empty at the origin, so handle hit tests fail
        // while the handles are hidden.
        if (!selected) {
            return new RectF();
        }
        return new RectF(x - handleSize / 2, y - handleSize / 2, x + handleSize / 2, y + handleSize / 2);
    }

    @Override
    public RectF getDeleteRect() {
        float[] p = corners();
        return handleAt(p[0], p[1]);
    }

    @Override
    public RectF getRotateRect() {
        float[] p = corners();
        return handleAt(p[4], p[5]);
    }

    @Override
    public boolean isLocked() {
        // No sticker of this base is ever locked.
        return false;
    }
}
