package com.xinlan.imageeditlibrary.dragon;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.xinlan.imageeditlibrary.editimage.EditImageActivity;
import com.xinlan.imageeditlibrary.editimage.task.StickerTask;
import com.xinlan.imageeditlibrary.editimage.view.ImageSticker;
import com.xinlan.imageeditlibrary.editimage.view.TextSticker;

/**
 * Draws the attached MixView's stickers onto the result canvas, then clears them and passes the
 * bitmap on. setMixView must be called before draw, and setCallback before onBitmapReady.
 */
public class MixStickerLayer extends StickerTask {
    public interface BitmapCallback{
        void onBitmapReady(Bitmap bitmap);
    }

    private BitmapCallback callback;
    private MixView mixView;

    public MixStickerLayer(EditImageActivity activity) {
        super(activity);
    }

    /**
     * Leaves one canvas save open that the caller must restore. The translation is truncated to
     * int, so 12.7 becomes 12.
     */
    private void applyCanvasMatrix(Canvas canvas, Matrix matrix) {
        float[] f = new float[9];
        matrix.getValues(f);

        // Extract the scale and translation values. Note, we currently do not handle any other
        // transformations (e.g. skew and rotation)
        int dx = (int) f[Matrix.MTRANS_X];
        int dy = (int) f[Matrix.MTRANS_Y];
        float sx = f[Matrix.MSCALE_X];
        float sy = f[Matrix.MSCALE_Y];

        canvas.save();
        canvas.translate(dx, dy);
        canvas.scale(sx, sy);
    }

    public void setMixView(MixView mixView) {
        this.mixView = mixView;
    }

    @Override
    public void draw(Canvas canvas, Matrix m) {
        for (Sticker sticker : mixView.getBank()) {
            // Every sticker is left deselected after this pass.
            sticker.setSelected(false);
            // postConcat changes the sticker's own matrix, so each draw call folds m in once more.
            if(sticker.getType()==Sticker.TYPE_IMAGE){
                ((ImageSticker) sticker).matrix.postConcat(m);//相乘
                ((ImageSticker) sticker).draw(canvas);
            }else  if(sticker.getType()==Sticker.TYPE_TEXT){
                // The canvas matrix is applied around each text sticker and restored after it, so
                // image stickers drawn later do not get it on top of their own.
                applyCanvasMatrix(canvas,m);
                ((TextSticker) sticker).drawContent(canvas);
                canvas.restore();
            }
        }
    }

    public void setCallback(BitmapCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onBitmapReady(Bitmap resultBitmap) {
        // Stickers are cleared before the callback runs, so the callback sees an empty MixView.
        mixView.clearStickers();
        callback.onBitmapReady(resultBitmap);
    }
}
