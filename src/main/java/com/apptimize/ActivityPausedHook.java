/*
 * Method callback that casts the hooked call's target to Activity and has the lifecycle tracker
 * dispatch its pause.
 */
package com.apptimize;

import android.app.Activity;

import java.lang.reflect.Method;

class ActivityPausedHook extends Callback {
    private final ActivityLifecycleTracker tracker;

    ActivityPausedHook(ActivityLifecycleTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void invoke(Method method, Object target, Object[] args) {
        tracker.dispatchPaused((Activity) target);
    }
}
