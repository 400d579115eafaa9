package com.xinlan.imageeditlibrary.dragon;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

/**
 * The colour filter a TextStyle carries; TextSticker sets it on the text paint.
 */
public class StickerColorFilter extends ColorMatrixColorFilter {

    /**
     * Adds no behaviour to ColorMatrixColorFilter; only gives the filter its own type.
     */
    public StickerColorFilter(ColorMatrix matrix) {
        super(matrix);
    }
}
