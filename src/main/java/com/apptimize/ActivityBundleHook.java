/*
 * Method callback that casts the hooked call's target to Activity and has the lifecycle tracker
 * dispatch its save-instance-state.
 */
package com.apptimize;

import android.app.Activity;

import java.lang.reflect.Method;

class ActivityBundleHook extends Callback {
    private final ActivityLifecycleTracker tracker;

    ActivityBundleHook(ActivityLifecycleTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void invoke(Method method, Object target, Object[] args) {
        tracker.dispatchSaveInstanceState((Activity) target);
    }
}
