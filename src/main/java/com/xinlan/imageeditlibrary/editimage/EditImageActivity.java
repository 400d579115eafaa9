package com.xinlan.imageeditlibrary.editimage;

import android.app.Activity;
import android.graphics.Bitmap;

/**
 * The image-edit screen, reduced to what the sticker layer uses: the main bitmap the stickers are
 * composed onto (StickerTask reads it).
 */
public class EditImageActivity extends Activity {

    private Bitmap mainBitmap;

    /**
     * Null until changeMainBitmap is called. StickerTask copies it, so it must be set first.
     */
    public Bitmap getMainBit() {
        return mainBitmap;
    }

    public void changeMainBitmap(Bitmap bitmap) {
        mainBitmap = bitmap;
    }
}
