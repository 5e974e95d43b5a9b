/*
 * Method callback that casts the hooked call's target to Activity and has the lifecycle tracker
 * dispatch its destruction, whichever method was hooked.
 */
package com.apptimize;

import android.app.Activity;

import java.lang.reflect.Method;

class ActivitySubclassHook extends Callback {
    private final ActivityLifecycleTracker tracker;

    ActivitySubclassHook(ActivityLifecycleTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void invoke(Method method, Object target, Object[] args) {
        tracker.dispatchDestroyed((Activity) target);
    }
}
