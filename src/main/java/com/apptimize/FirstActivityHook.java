package com.apptimize;

import android.app.Activity;

import java.lang.reflect.Method;

class FirstActivityHook extends Callback {
    private final ActivityLifecycleTracker tracker;

    FirstActivityHook(ActivityLifecycleTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void invoke(Method method, Object target, Object[] args, Object result) {
        tracker.dispatchCreated((Activity) target);
    }
}
