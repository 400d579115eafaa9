package com.selnotec.xiquku.ui;

/**
 * Lifecycle hooks for an update task: start, a running query, and finish.
 */
public interface UpdateCallback {
    void onStart();
    boolean isActive();
    void onFinish();
}
