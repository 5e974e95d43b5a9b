/*
 * A DrawableBase that draws nothing. apply ignores its callback, resolveDrawable returns null
 * whatever old drawable it receives, and getLabel returns a fixed identifier that is decoded once
 * when the class loads. Null is passed to the superclass constructor.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

/* A DrawableBase that does nothing */
public class NoOpDrawable extends DrawableBase {
    private static final int[] KEY = {60, 51, 36, 126, 94};
    private static final String identifier = decode("");

    // Each character is XORed with a five-value rotating key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        if (chars.length > 0)
        do {
            chars[i] ^= KEY[i % 5];
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

    public NoOpDrawable() {
        super(null);
    }

    @Override
    public void apply(DrawableCallback dc) {
    }

    @Override
    public Drawable resolveDrawable(DrawableBase old) {
        return null;
    }

    @Override
    public String getLabel() {
        return identifier;
    }
}
