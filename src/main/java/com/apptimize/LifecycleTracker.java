/*
 * Contract for hooking an activity's lifecycle and registering lifecycle and view listeners.
 */
package com.apptimize;

import android.app.Activity;

interface LifecycleTracker {
    void registerActivityHooks(Activity activity);

    void addListener(LifecycleCallbacks lifecycleCallbacks);

    void addViewListener(ActivityViewListener eventListener);
}
