/*
 * Declares one hook per activity lifecycle step, each a default that does nothing, so an
 * implementer overrides only the steps it needs. Unlike the platform callbacks, none of these gets
 * a Bundle.
 */
package com.apptimize;

import android.app.Activity;

/** What a part of the SDK does on an activity's lifecycle (from LifecycleDispatcher or ActivityLifecycleTracker). */
interface LifecycleCallbacks {
    default void onActivityCreated(Activity activity) {
    }

    default void onActivityStarted(Activity activity) {
    }

    default void onActivityResumed(Activity activity) {
    }

    default void onActivityPaused(Activity activity) {
    }

    default void onActivityStopped(Activity activity) {
    }

    default void onActivitySaveInstanceState(Activity activity) {
    }

    default void onActivityDestroyed(Activity activity) {
    }
}
