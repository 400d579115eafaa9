package com.selnotec.xiquku.plugin;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that guards against repeated taps: a tap is let through to {@link #onSafeClick}
 * only when the one before it on the same listener is at least {@link #MIN_CLICK_INTERVAL} ms past.
 */
public abstract class SafeClickListener implements View.OnClickListener {

    private static final long MIN_CLICK_INTERVAL = 500;

    /**
     * Starts at -500, so the first tap always passes, since elapsedRealtime is never negative.
     */
    private long lastClickTime = -MIN_CLICK_INTERVAL;

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < MIN_CLICK_INTERVAL) {
            return;
        }
        // Only a tap that gets through resets the clock; blocked taps do not extend the wait.
        lastClickTime = now;
        onSafeClick(v);
    }

    public abstract void onSafeClick(View v);
}
