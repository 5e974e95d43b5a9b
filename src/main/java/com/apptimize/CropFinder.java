/*
 * Keeps the pixels of the previous bitmap and compares each new bitmap against them pixel by
 * pixel, growing one rectangle around every pixel that differs; because the state carries across
 * calls, screenshots must be given in order.
 */
package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.Rect;

/** Finds the part of a screenshot that changed since the last one: the whole at first or on a new size, null if none. */
class CropFinder {
    private int[] last;
    private int lastWidth;
    private int lastHeight;

    Rect findBounds(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] previous = last;
        boolean sameSize = previous != null && lastWidth == width && lastHeight == height;
        // The stored frame is replaced before the comparison, so the next call compares against
        // this bitmap, even after a size change.
        last = pixels;
        lastWidth = width;
        lastHeight = height;
        if (!sameSize) {
            return new Rect(0, 0, width, height);
        }
        Rect bounds = null;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (pixels[y * width + x] != previous[y * width + x]) {
                    if (bounds == null) {
                        // Rects are half-open, so a single changed pixel at (3, 5) yields Rect(3,
                        // 5, 4, 6).
                        bounds = new Rect(x, y, x + 1, y + 1);
                    } else {
                        bounds.union(x, y, x + 1, y + 1);
                    }
                }
            }
        }
        return bounds;
    }
}
