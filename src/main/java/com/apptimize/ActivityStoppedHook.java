/*
 * Method callback that casts the hooked call's target to Activity and has the lifecycle tracker
 * dispatch its stop.
 */
package com.apptimize;

import android.app.Activity;

import java.lang.reflect.Method;

class ActivityStoppedHook extends Callback {
    private final ActivityLifecycleTracker tracker;

    ActivityStoppedHook(ActivityLifecycleTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void invoke(Method method, Object target, Object[] args) {
        tracker.dispatchStopped((Activity) target);
    }
}
