/*
 * Subclasses supply the drawable, a label and how to resolve a drawable given the previous
 * instance; the insets are fixed at construction.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

/** A drawable that a change sets, with its insets: each kind gives its drawable and hands it to a callback. */
public abstract class DrawableBase {
    protected final DrawableInsets insets;

    protected DrawableBase(DrawableInsets insets) {
        this.insets = insets;
    }

    public abstract void apply(DrawableCallback callback);

    public abstract Drawable resolveDrawable(DrawableBase old);

    public abstract String getLabel();
}
