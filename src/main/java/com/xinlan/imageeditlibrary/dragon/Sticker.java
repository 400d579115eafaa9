package com.xinlan.imageeditlibrary.dragon;

import android.graphics.RectF;

/**
 * Represents a Sticker object that can be rendered/drawn by a {@link MixView}.
 */
public interface Sticker {

    /**
     * Callers cast by this value to TextSticker or ImageSticker, so an implementation must return
     * the type that matches its class.
     */
    int TYPE_TEXT = 1;
    int TYPE_IMAGE=0;


    /**
     * Update the transform from a drag on the rotate handle.
     *
     * @param lastX Previous touch x.
     * @param lastY Previous touch y.
     * @param x     Current touch x.
     * @param y     Current touch y.
     */

    void updateTransform(float lastX, float lastY, float x, float y);

    /**
     * MixView rotates touch points by the negative of this value around the bounds centre. It must
     * therefore use the same unit and direction as the drawing.
     */
    float getRotation();

    void setRotation(float r);

    /**
     * Transform this sticker's matrix values using the specified values.
     *
     * @param dx Translation in x direction.
     * @param dy Translation in y direction.
     */
    void translate(float dx, float dy);

    /**
     * Scale this sticker's matrix values using the specified value.
     *
     * @param scale The factor to scale.
     */
    void setScale(float scale);

    float getScale();

    void setActive(boolean active);

    /**
     * Return the bounds of this sticker.
     */
    RectF getBounds();

    /**
     * Marks this sticker as selected or not.
     *
     * @param selected
     */
    void setSelected(boolean selected);

    void setEditListener(StickerEditor.EditListener editListener);

    /**
     * The getDeleteRect object represents the boundaries for the action
     * button which should be drawn here.
     */
    RectF getDeleteRect();

    /**
     * The getRotateRect object represents the boundaries for the action
     * button which should be drawn here.
     */
    RectF getRotateRect();

    int getType();

    /**
     * MixView counts a tap as a click only when both this sticker and the previously selected one
     * are editable.
     */
    boolean isEditable();

    /**
     * When the selected sticker is locked, MixView ignores move and rotate drags.
     */
    boolean isLocked();
}
