/*
 * Detects the soft keyboard by watching the layout passes of a root view. On each global layout it
 * compares the root view's full height with the visible window frame and treats a gap over 200 dp
 * as the keyboard being open. Only changes of state are sent to registered listeners: shown with
 * the gap height, hidden without one. The constructor registers this object with the view's tree
 * observer, so detection starts as soon as it is built.
 */
package com.selnotec.xiquku.tool;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.LinkedList;
import java.util.List;

public class SoftKeyboardListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface OnSoftKeyboardStateListener {
        public void onKeyboardShown(int height);
        public void onKeyboardHidden();
    }
    private int keyboardHeight;
    private final List<OnSoftKeyboardStateListener> listeners = new LinkedList<OnSoftKeyboardStateListener>();
    private final View rootView;
    /**
     * Starting state comes from the constructor or setKeyboardShown. onGlobalLayout notifies only
     * when the measured state differs from this value.
     */
    private boolean keyboardShown;
    public SoftKeyboardListener( View rootView) {
        this(rootView, false);
    }

    public SoftKeyboardListener(View rootView, boolean keyboardShown) {
        super();
        this.rootView = rootView;
        this.keyboardShown = keyboardShown;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }
    private void notifyHidden() {
        for (OnSoftKeyboardStateListener l : listeners) {
            if (l != null)
                l.onKeyboardHidden();
        }
    }
    private void notifyShown(int height) {
        this.keyboardHeight = height;
        for (OnSoftKeyboardStateListener l : listeners) {
            if (l != null)
                l.onKeyboardShown(height);
        }
    }
    public boolean isKeyboardShown() {
        return keyboardShown;
    }
    public void addListener( OnSoftKeyboardStateListener listener) {
        listeners.add(listener);
    }
    public void removeListener( OnSoftKeyboardStateListener listener) {
        listeners.remove(listener);
    }
    public void setKeyboardShown( boolean shown) {
        this.keyboardShown = shown;
    }
    @Override
    public void onGlobalLayout() {
        final Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        final int scrHeight = rootView.getRootView().getHeight();
        // E.g. a 2000 px root with a 1200 px visible frame gives 800 px. At density 3 that exceeds
        // the 600 px threshold, so the keyboard is reported as shown.
        final int keyboardHeight = scrHeight - (r.bottom - r.top);
        // A gap of exactly 200 dp changes neither state.
        if (!keyboardShown && keyboardHeight > DisplayUtil.dipToPx(200)) {
            keyboardShown = true;
            notifyShown(keyboardHeight);
        } else if (keyboardShown && keyboardHeight < DisplayUtil.dipToPx(200)) {
            keyboardShown = false;
            notifyHidden();
        }
    }
    /**
     * Height from the last shown notification. It is not reset when the keyboard hides.
     */
    public int getKeyboardHeight() {
        return keyboardHeight;
    }
}
