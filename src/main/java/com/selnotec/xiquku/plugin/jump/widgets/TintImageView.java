package com.selnotec.xiquku.plugin.jump.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The image view of the "now playing" markers (row markers and the action-bar player button).
 * Callers use only the plain ImageView API.
 */
public class TintImageView extends AppCompatImageView {

    /**
     * Adds nothing to AppCompatImageView. The three constructors are the ones used from code and
     * from XML inflation.
     */
    public TintImageView(Context context) {
        super(context);
    }

    public TintImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TintImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
