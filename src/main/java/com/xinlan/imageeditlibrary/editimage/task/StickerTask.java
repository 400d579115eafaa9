package com.xinlan.imageeditlibrary.editimage.task;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.AsyncTask;

import com.xinlan.imageeditlibrary.editimage.EditImageActivity;

/**
 * Composes stickers onto a copy of the activity's main bitmap off the main thread. Execute it with
 * the image view's display matrix (bitmap to view); draw gets its inverse, which maps view
 * coordinates back onto the bitmap. onBitmapReady runs on the main thread with the result.
 */
public abstract class StickerTask extends AsyncTask<Matrix, Void, Bitmap> {

    private final EditImageActivity activity;

    public StickerTask(EditImageActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Bitmap doInBackground(Matrix... params) {
        // Draws on a mutable ARGB_8888 copy, so the main bitmap is unchanged until onBitmapReady
        // gets the result.
        Bitmap result = activity.getMainBit().copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        Matrix inverse = new Matrix();
        // With no matrix, or one that cannot be inverted, invert is skipped or leaves inverse
        // untouched. draw then gets the identity.
        if (params.length > 0 && params[0] != null) {
            params[0].invert(inverse);
        }
        draw(canvas, inverse);
        return result;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        super.onPostExecute(result);
        // Runs on the main thread.
        onBitmapReady(result);
    }

    public abstract void draw(Canvas canvas, Matrix m);

    public abstract void onBitmapReady(Bitmap result);
}
