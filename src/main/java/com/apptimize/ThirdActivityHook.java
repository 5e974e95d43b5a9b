package com.apptimize;

import android.app.Activity;

import java.lang.reflect.Method;

class ThirdActivityHook extends Callback {
    private final ActivityLifecycleTracker tracker;

    ThirdActivityHook(ActivityLifecycleTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void invoke(Method method, Object target, Object[] args) {
        tracker.dispatchStopped((Activity) target);
    }
}
