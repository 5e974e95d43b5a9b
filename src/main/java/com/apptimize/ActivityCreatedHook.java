/*
 * Method callback run with the hooked call's result; it casts the target to Activity and has the
 * tracker dispatch its creation.
 */
package com.apptimize;

import android.app.Activity;

import java.lang.reflect.Method;

class ActivityCreatedHook extends Callback {
    private final ActivityLifecycleTracker tracker;

    ActivityCreatedHook(ActivityLifecycleTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void invoke(Method method, Object target, Object[] args, Object result) {
        tracker.dispatchCreated((Activity) target);
    }
}
