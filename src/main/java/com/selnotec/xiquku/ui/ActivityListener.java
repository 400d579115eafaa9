package com.selnotec.xiquku.ui;

/**
 * Hooks a ParentActivity calls on its registered listeners (fragments): onInit when the playing
 * track or play state changes (redraw the "now playing" marker), onRefresh when the favourites
 * change (reload the list).
 */
public interface ActivityListener {
    void onInit();

    void onRefresh();

    /**
     * ParentActivity itself never calls onLoad, onRelease or onClear.
     */
    void onLoad();

    void onRelease();

    void onClear();
}
