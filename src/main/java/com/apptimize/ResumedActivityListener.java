/*
 * Feeds activity lifecycle events to an ActivityTracker. A resume sets the current activity
 * through a static call, a pause is passed on, and all other events are ignored.
 */
package com.apptimize;

import android.app.Activity;

class ResumedActivityListener implements LifecycleCallbacks {

    final ActivityTracker tracker;

    private ResumedActivityListener(ActivityTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ActivityTracker.setCurrentActivity(tracker, activity);
    }

    @Override
    public void onActivityCreated(Activity activity) { }

    @Override
    public void onActivityPaused(Activity activity) {
        tracker.activityPaused(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) { }

    @Override
    public void onActivityStopped(Activity activity) { }

    @Override
    public void onActivitySaveInstanceState(Activity activity) { }

    @Override
    public void onActivityDestroyed(Activity activity) { }

    /**
     * Package entry point that delegates to the private constructor with the tracker alone.
     */
    ResumedActivityListener(ActivityTracker tracker, AccessMarker marker) {
        this(tracker);
    }
}
