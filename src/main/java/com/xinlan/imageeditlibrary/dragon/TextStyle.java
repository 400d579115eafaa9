/*
 * Mutable style for a text sticker. Each setter stores its value and then, if a listener is set,
 * calls its onChange, so the listener reads the new value. Getters return the fields unchanged.
 * Values are not checked or compared, so setting an unchanged value still fires onChange.
 */
package com.xinlan.imageeditlibrary.dragon;

public class TextStyle {
    public static final int STYLE_NONE=0;
    public static final int STYLE_SOLID=1;
    public static final int STYLE_OUTLINE=2;

    /**
     * Holds one listener only; setListener replaces it and does not fire onChange itself.
     */
    private OnChangeListener listener;
    /**
     * Until set, the fields keep Java defaults: size, colour and alpha are 0, visible is false,
     * and text and filter are null.
     */
    private int size;
    private int color;
    private int strokeWidth;
    private int shadowColor;
    private float alpha;
    private boolean visible;
    private int padding=0;
    private StickerColorFilter filter;
    private String text;

    public float getAlpha() {
        return alpha;
    }


    public void setListener(OnChangeListener listener) {
        this.listener = listener;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        if (null!=listener) listener.onChange();
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }
    public void setPadding(int padding) {
        this.padding = padding;
        if (null!=listener) listener.onChange();
    }
    public int getShadowColor() {
        return shadowColor;
    }

    public void setFilter(StickerColorFilter filter) {
        this.filter = filter;
        if (null!=listener) listener.onChange();
    }

    public int getPadding() {
        return padding;
    }

    public void setSize(int size) {
        this.size = size;
        if (null!=listener) listener.onChange();
    }

    public void setText(String text) {
        this.text = text;
        if (null!=listener) listener.onChange();
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
        if (null!=listener) listener.onChange();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setShadowColor(int shadowColor) {
        this.shadowColor = shadowColor;
        if (null!=listener) listener.onChange();
    }

    public String getText() {
        return text;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (null!=listener) listener.onChange();
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
        if (null!=listener) listener.onChange();
    }

    public StickerColorFilter getFilter() {
        return filter;
    }

    public int getSize() {
        return size;
    }

    /**
     * onChange takes no arguments, so a listener must read the getters again to see what changed.
     */
    public interface OnChangeListener{
        void onChange();
    }
}
