/*
 * Lets a drawable source push its result, map between drawables and image URIs, and reach
 * resources for building drawables.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.net.URI;

/** What a DrawableBase hands its drawable to, or asks for the drawable of an image URI. */
interface DrawableCallback {
    void setDrawable(Drawable drawable);

    URI getUriFor(Drawable drawable);

    Drawable addUri(URI uri);

    Resources getResources();
}
