/*
 * Records each URI passed to addUri instead of loading it, and returns the same 1x1 ALPHA_8
 * placeholder drawable every time, so callers can learn which URIs are requested. The URI list is
 * guarded by the instance lock, and getUris returns a copy that later additions do not change.
 * setDrawable and getUriFor always throw UnsupportedOperationException.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

class UriDrawableCollector implements DrawableCallback {
    final ResourceHost host;
    private List<URI> uris;
    private Bitmap bitmap;
    private BitmapDrawable drawable;

    private UriDrawableCollector(ResourceHost host) {
        this.host = host;
        this.uris = new ArrayList<URI>();
        this.bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
        // getResources reads from host, so host must be assigned before this line.
        this.drawable = new BitmapDrawable(getResources(), bitmap);
    }

    public synchronized void clearUris() {
        uris.clear();
    }

    public synchronized List<URI> getUris() {
        return new ArrayList<URI>(uris);
    }

    @Override
    public void setDrawable(Drawable drawable) {
        throw new UnsupportedOperationException();
    }

    @Override
    public URI getUriFor(Drawable drawable) {
        throw new UnsupportedOperationException();
    }

    @Override
    public synchronized Drawable addUri(URI uri) {
        uris.add(uri);
        return drawable;
    }

    @Override
    public Resources getResources() {
        return host.getResources();
    }
}
