/*
 * Plain data holder: callers set the fields directly, and they start as null, zero and false.
 */
package com.apptimize;

import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

/** A JPEG of a screenshot or of its changed part: the bytes, the part's bounds, the scale, whether it is the whole. */
class Snapshot {
    static int flag;
    ByteArrayOutputStream data;
    Rect bounds;
    double scale;
    boolean fullFrame;

    Snapshot(ViewSnapshotter snapshotter) {
    }
}
