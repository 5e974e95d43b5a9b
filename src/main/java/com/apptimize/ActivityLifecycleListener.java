/*
 * Keeps an ActivityTracker's sets of created and started activities in step with activity
 * lifecycle callbacks. Create and resume both call untrackCreated then trackStarted, pause calls
 * trackCreated, and start calls trackStarted. Stop removes the activity from the started set under
 * the tracker's lock, and when that empties the set it schedules a background transition. Destroy
 * and save-state callbacks do nothing.
 */
package com.apptimize;

import android.app.Activity;

class ActivityLifecycleListener implements LifecycleCallbacks {
    final ActivityTracker activityTracker;

    private ActivityLifecycleListener(ActivityTracker activityTracker) {
        this.activityTracker = activityTracker;
    }

    /**
     * The marker argument is never read; this only delegates to the private constructor.
     */
    ActivityLifecycleListener(ActivityTracker activityTracker, AccessMarker marker) {
        this(activityTracker);
    }

    @Override
    public void onActivityCreated(Activity activity) {
        activityTracker.untrackCreated(activity);
        activityTracker.trackStarted(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Resume is handled exactly like create.
        this.onActivityCreated(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        activityTracker.trackCreated(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        activityTracker.trackStarted(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        boolean noneStarted;
        synchronized (this.activityTracker) {
            if (!this.activityTracker.startedActivities.contains(activity)) {
                // An activity not in the set is ignored, so a repeated stop cannot schedule a
                // second background transition.
                return;
            }
            this.activityTracker.startedActivities.remove(activity);
            noneStarted = this.activityTracker.startedActivities.isEmpty();
        }
        // Scheduling runs outside the lock, using the emptiness result captured inside it.
        if (noneStarted) {
            this.activityTracker.scheduleBackground(!this.activityTracker.isCalledFromWatchedMethod());
        }
    }

}
