/*
 * Runs with Robolectric native graphics. Each test builds a MixView over an editor activity
 * holding a white 100x100 image, adds image and text stickers to it, and runs MixStickerLayer to
 * compose them into a result bitmap. compose tells the layer that the image is shown at scale 2,
 * so a view position maps to image pixels by halving. The first test drags the text sticker away
 * from the image sticker. It checks that each sticker lands at its halved position, that the
 * passed-in image stays white and that the view's bank is empty afterwards. The second test checks
 * that an image sticker added after a text sticker is drawn over it.
 */
package com.xinlan.imageeditlibrary.dragon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.xinlan.imageeditlibrary.editimage.EditImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MixStickerLayerTest {

    private static Bitmap redSquare() {
        Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        return b;
    }

    /** Pure blue pixels in the 40x40 square from (left, top). */
    private static int blueIn(Bitmap b, int left, int top) {
        int n = 0;
        for (int x = left; x < left + 40; x++) {
            for (int y = top; y < top + 40; y++) {
                // Counts only exact Color.BLUE pixels, so anti-aliased glyph edges are not
                // counted. This is why the test asks for more than 20 rather than a fixed count.
                n += b.getPixel(x, y) == Color.BLUE ? 1 : 0;
            }
        }
        return n;
    }

    private static void touch(MixView view, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are the same and the meta state is 0; a single-pointer event is
        // enough for the drag.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    @Test
    public void anImageAndATextStickerAreComposedOntoTheImage() {
        Bitmap image = whiteImage();
        MixView view = viewOver(image);
        view.addBitmapSticker(redSquare());   // view 80..120
        view.addTextSticker(blueText());            // on top of it, centred, selected
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_MOVE, 160, 40); // the text moves to be centred at (160,40)
        touch(view, MotionEvent.ACTION_UP, 160, 40);

        Bitmap result = compose(view);

        // The red square at view 80..120 maps to image 40..60, so (50,50) is its centre. It must
        // be red here because the text was dragged off it.
        assertEquals(Color.RED, result.getPixel(50, 50));
        // The text centre at view (160,40) halves to image (80,20). The 40x40 box from (60,0)
        // covers image 60..100 by 0..40 around that point.
        assertTrue(blueIn(result, 60, 0) > 20);
        // The box 30..70 is centred on image (50,50), where the text started over the square. No
        // blue there shows that the text moved rather than being drawn twice.
        assertEquals(0, blueIn(result, 30, 30));
        assertEquals(Color.WHITE, result.getPixel(50, 20));
        // The source bitmap handed to the editor must stay untouched; stickers are drawn only into
        // the result.
        assertEquals(Color.WHITE, image.getPixel(50, 50));
        assertTrue(view.getBank().isEmpty());
    }

    @Test
    public void anImageStickerAddedAfterATextLandsWhereItIsShown() {
        MixView view = viewOver(whiteImage());
        view.addTextSticker(blueText());
        view.addBitmapSticker(redSquare());   // view 80..120, over the text

        Bitmap result = compose(view);

        // Image pixels 41 and 58 lie just inside 40..60, the halved square, and the text sits
        // under them. Red there means the later image sticker is drawn on top.
        assertEquals(Color.RED, result.getPixel(41, 41));
        assertEquals(Color.RED, result.getPixel(58, 58));
        // (25,25) lies outside image 40..60, so red there would mean the square was drawn unscaled
        // or too large.
        assertTrue(result.getPixel(25, 25) != Color.RED);
    }

    private static Bitmap whiteImage() {
        Bitmap image = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        return image;
    }

    /** A 200x200 sticker view over an editor that holds this image. */
    private static MixView viewOver(Bitmap image) {
        // setup drives the activity through its start-up lifecycle, so the editor is ready before
        // changeMainBitmap gives it the image.
        EditImageActivity activity = Robolectric.buildActivity(EditImageActivity.class).setup().get();
        activity.changeMainBitmap(image);
        MixView view = new MixView(activity);
        // Calling layout without measure sets the 200x200 bounds directly, which is all the
        // sticker coordinates need.
        view.layout(0, 0, 200, 200);
        return view;
    }

    private static TextStyle blueText() {
        TextStyle style = new TextStyle();
        style.setText("HHH");
        style.setSize(30);
        style.setColor(Color.BLUE);
        style.setAlpha(1f);
        style.setVisible(true);
        return style;
    }

    /** Composes the view's stickers onto the main image shown at twice its size. */
    private static Bitmap compose(MixView view) {
        // A one-element array lets the callback lambda hand the bitmap back out, since a captured
        // local must be effectively final.
        Bitmap[] result = new Bitmap[1];
        MixStickerLayer layer = new MixStickerLayer((EditImageActivity) view.getContext());
        layer.setMixView(view);
        layer.setCallback(bitmap -> result[0] = bitmap);
        Matrix shown = new Matrix();
        shown.setScale(2, 2); // the image is shown at twice its size
        // Runnable::run as the executor runs the layer's work directly on the test thread. Idling
        // the main looper then runs anything it posted, including the callback, before result[0]
        // is read.
        layer.executeOnExecutor(Runnable::run, shown);
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }
}
