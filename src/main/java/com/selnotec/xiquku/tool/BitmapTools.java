package com.selnotec.xiquku.tool;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Renders a (not attached) view to a bitmap and saves a bitmap as a JPEG file, for the share cards.
 */
public class BitmapTools {

    /**
     * Measures and lays out {@code view} at exactly {@code width} x {@code height} px and draws it.
     */
    public static Bitmap createViewBitmap(View view, int width, int height) {
        // EXACTLY forces the given size whatever the layout params say, since a detached view has
        // no parent to measure it.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        // Layout must follow measure so children get their positions before drawing.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // ARGB_8888 takes 4 bytes a pixel: a 1080 x 1920 card needs about 8.3 MB.
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Writes {@code bitmap} as a JPEG to {@code dir/fileName}; false when it cannot be written.
     */
    public static boolean saveBitmap(Bitmap bitmap, File dir, String fileName) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(new File(dir, fileName));
            // compress returns false when encoding fails, which is reported like an IO error.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Runs on every path, so the stream is closed on success and failure alike.
            DisplayUtil.closeQuietly(out);
        }
    }
}
