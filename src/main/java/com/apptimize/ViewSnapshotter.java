/*
 * Draws views into a canvas and turns bitmaps into JPEG snapshots scaled so that the longer side
 * becomes 700 pixels. drawView paints a view's drawing cache at its screen offset. snapshot
 * encodes the whole scaled image, and snapshotCropped encodes only the region CropFinder finds in
 * it. Both snapshot paths share computeScale, scaleBitmap and encode, and each Snapshot records
 * the scale and bounds that were used.
 */
package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import java.io.ByteArrayOutputStream;

import lombok.SneakyThrows;

public class ViewSnapshotter
{
    private static final String message = decode("");

    private CropFinder cropper;
    private DrawPreparer preparer = null;

    // Reverses the XOR obfuscation applied to string literals.
    private static String decode(final String input) {
        final char[] chars = input.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 119;
                    break;
                case 1:
                    key = 43;
                    break;
                case 2:
                    key = 96;
                    break;
                case 3:
                    key = 2;
                    break;
                default:
                    key = 97;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public ViewSnapshotter(final DrawPreparer preparer) {
        this.preparer = preparer;
        this.cropper = new CropFinder();
    }

    /**
     * preparer.prepare runs before the visibility check, so it runs even for hidden views;
     * SneakyThrows lets the SnapshotException leave without a throws clause.
     */
    @SneakyThrows
    public void drawView(final Canvas canvas, final View view) {
        preparer.prepare();

        // Hidden views are not drawn.
        if (ViewUtils.isInvisible(view)) {
            return;
        }

        // The drawing cache is on only for this capture and is switched off in finally even if
        // drawing throws; a null cache is turned into SnapshotException.
        view.setDrawingCacheEnabled(true);
        try {
            final Bitmap cache = view.getDrawingCache(true);
            if (cache == null) {
                throw new SnapshotException(message);
            }
            // Only a root view gets a nonzero offset (see ViewUtils.getScreenOffset); any other
            // view is drawn at 0,0.
            final Point screenOffset = ViewUtils.getScreenOffset(view);
            canvas.drawBitmap(cache, screenOffset.x, screenOffset.y, new Paint());
        } finally {
            view.setDrawingCacheEnabled(false);
        }
    }

    /**
     * Scales the longer side to 700, so small images are enlarged too: 1400x1000 gives 0.5, while
     * 350x200 gives 2.0.
     */
    private double computeScale(final Bitmap bmp) {
        final double maxSize = 700.0;
        final int maxDimension = Math.max(bmp.getWidth(), bmp.getHeight());
        return maxSize / maxDimension;
    }

    private Bitmap scaleBitmap(final Bitmap source, final double scale) {
        // Adding 0.5 before the int cast rounds to nearest; for example 333 * 0.5 = 166.5 becomes
        // 167.
        final int height = (int) (source.getHeight() * scale + 0.5);
        final int width = (int) (source.getWidth() * scale + 0.5);
        return Bitmap.createScaledBitmap(source, width, height, true);
    }

    private Snapshot encode(final Bitmap bitmap, final double scale, final Rect crop, final boolean full, final int quality) {
        final ByteArrayOutputStream bitmapContainer = new ByteArrayOutputStream();
        // Quality is the JPEG setting from 0 to 100, and the encoded bytes stay in the stream held
        // by the Snapshot.
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bitmapContainer);
        Snapshot snapshot = new Snapshot(this);
        snapshot.data = bitmapContainer;
        snapshot.bounds = crop;
        snapshot.scale = scale;
        snapshot.fullFrame = full;
        return snapshot;
    }

    public Snapshot snapshot(final Bitmap bitmap, final boolean fullScreen) {
        final int dbg = Snapshot.flag;
        final double scale = computeScale(bitmap);

        // Full-screen captures use the lower quality 30 against 80, which trades detail for size.
        final int quality = fullScreen ? 30 : 80;

        final Bitmap scaledBitmap = scaleBitmap(bitmap, scale);
        // Bounds cover the whole scaled image, and the snapshot is marked as a full frame.
        final Snapshot result = encode(scaledBitmap, scale, new Rect(0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight()), true, quality);
        if (dbg != 0) {
            Log.flag = !Log.flag;
        }
        return result;
    }

    public Snapshot snapshotCropped(final Bitmap bitmap) {
        final double scale = computeScale(bitmap);
        final Bitmap scaledBitmap = scaleBitmap(bitmap, scale);
        // The window is in scaled-bitmap coordinates; null means no bounds were found, and the
        // method then returns null.
        final Rect window = cropper.findBounds(scaledBitmap);
        if (window == null) {
            return null;
        }
        final Bitmap crop = cropBitmap(scaledBitmap, window);
        // The crop window is stored as the bounds with fullFrame false, at quality 80.
        return encode(crop, scale, window, false, 80);
    }

    private Bitmap cropBitmap(Bitmap bitmap, Rect window) {
        // Width and height come from the window edges; Android's createBitmap throws
        // IllegalArgumentException if the window reaches outside the bitmap.
        return Bitmap.createBitmap(bitmap, window.left, window.top, window.right - window.left, window.bottom - window.top);
    }
}
