/*
 * Holds one font size choice: the scale compared against the saved preference and the label shown
 * for it.
 */
package com.selnotec.xiquku.ada;

public class FontSizeItem {
    private float size;
    private String label;

    public void setSize(float size) {
        this.size = size;
    }

    public float getSize() {
        return size;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
