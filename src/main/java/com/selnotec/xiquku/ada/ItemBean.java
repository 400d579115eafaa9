/*
 * Plain mutable holder for a text, a label and an integer count, with one getter and one setter
 * per field and no validation.
 */
package com.selnotec.xiquku.ada;

public class ItemBean {

    private String text;
    private int count;
    private String label;

    public String getText() {
        return text;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
