package com.selnotec.xiquku.parcel;

/**
 * Gson model of a single-object reply whose {@code content} is one HTML text (story content,
 * artist introduction).
 */
public class InfoGson {

    /**
     * Gson fills this from the reply's content key; it stays null when the key is absent.
     */
    private String content;

    public InfoGson() {
    }

    public String getContent() {
        return content;
    }
}
