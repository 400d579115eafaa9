package util;

import android.graphics.Point;

/**
 * Point helpers of the image-edit library (used by MixView's hit test).
 */
public class PointUtils {

    /**
     * Rotates p in place by degrees around (centerX, centerY), in the direction of
     * Matrix.postRotate on screen (clockwise for positive degrees). Coordinates are truncated to int.
     */
    public static void rotatePoint(Point p, float centerX, float centerY, float degrees) {
        // Example: (10, 0) about (0, 0) by 90° becomes (0, 10), downward on screen.
        double angle = Math.toRadians(degrees);
        float dx = p.x - centerX;
        float dy = p.y - centerY;
        // Truncates toward zero: 2.9 gives 2 and -2.9 gives -2.
        p.set((int) (dx * Math.cos(angle) - dy * Math.sin(angle) + centerX),
                (int) (dx * Math.sin(angle) + dy * Math.cos(angle) + centerY));
    }
}
