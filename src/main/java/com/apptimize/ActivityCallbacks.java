/*
 * Forwards activity lifecycle events to an ActivityWatcher: resumed goes through the static
 * ActivityWatcher.dispatchResumed, started and stopped go to the watcher's onStarted and
 * onStopped, and created, destroyed, save-instance-state and paused are dropped.
 */
package com.apptimize;

import android.app.Activity;

class ActivityCallbacks implements LifecycleCallbacks {
    /**
     * Set once at construction; every forwarded event goes to this watcher.
     */
    final ActivityWatcher outer;

    private ActivityCallbacks(ActivityWatcher outer) {
        this.outer = outer;
    }

    @Override // com.apptimize.LifecycleCallbacks
    public void onActivityCreated(Activity activity) {
    }

    @Override // com.apptimize.LifecycleCallbacks
    public void onActivityDestroyed(Activity activity) {
    }

    @Override // com.apptimize.LifecycleCallbacks
    public void onActivitySaveInstanceState(Activity activity) {
    }

    @Override // com.apptimize.LifecycleCallbacks
    public void onActivityPaused(Activity activity) {
    }

    @Override // com.apptimize.LifecycleCallbacks
    public void onActivityResumed(Activity activity) {
        ActivityWatcher.dispatchResumed(this.outer, activity);
    }

    @Override // com.apptimize.LifecycleCallbacks
    public void onActivityStarted(Activity activity) {
        this.outer.onStarted(activity);
    }

    @Override // com.apptimize.LifecycleCallbacks
    public void onActivityStopped(Activity activity) {
        this.outer.onStopped(activity);
    }

    /**
     * Package-visible constructor that delegates to the private one; the AccessMarker argument is
     * ignored.
     */
    ActivityCallbacks(ActivityWatcher outer, AccessMarker access) {
        this(outer);
    }
}
