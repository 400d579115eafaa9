package com.selnotec.xiquku.ui;

/**
 * Play state hooks for the action-bar player button: idle, whether the playing icon is shown,
 * and playing.
 */
public interface UpdateCallback {
    void onIdle();
    boolean isActive();
    void onPlaying();
}
