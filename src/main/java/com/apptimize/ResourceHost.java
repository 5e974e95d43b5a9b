/*
 * Wraps a Context to hand out its Resources, and keeps a process-wide set of property names that
 * are checked through contains.
 */
package com.apptimize;

import android.content.Context;
import android.content.res.Resources;

import java.util.HashSet;
import java.util.Set;

/** The app's resources for the drawables that changes set, and the drawable properties that may be set. */
class ResourceHost {
    private static final Set<String> drawableProperties = new HashSet<String>();
    private final Context context;

    ResourceHost(Context context) {
        this.context = context;
    }

    /**
     * Static and synchronized, so membership checks are serialized on the class lock.
     */
    static synchronized boolean contains(String property) {
        return drawableProperties.contains(property);
    }

    /**
     * Asks the context on each call; nothing is cached.
     */
    Resources getResources() {
        return context.getResources();
    }
}
