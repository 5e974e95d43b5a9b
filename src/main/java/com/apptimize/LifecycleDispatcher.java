/*
 * Registers itself with the application when built, then relays each platform activity callback,
 * in registration order, to every registered LifecycleCallbacks object. The Bundle arguments of
 * onActivityCreated and onActivitySaveInstanceState are dropped, because the SDK's hooks take only
 * the activity.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Hands the app's activity callbacks (Application.ActivityLifecycleCallbacks) to the registered LifecycleCallbacks. */
class LifecycleDispatcher implements Application.ActivityLifecycleCallbacks {
    /**
     * Copy-on-write, so a register call made during a dispatch, even from inside a callback,
     * leaves the loop under way alone; the new callback is first called on the next event.
     */
    private final List<LifecycleCallbacks> callbacks = new CopyOnWriteArrayList<>();

    LifecycleDispatcher(Application application) {
        // The callbacks list already exists here, because field initializers run before the
        // constructor body.
        application.registerActivityLifecycleCallbacks(this);
    }

    void register(LifecycleCallbacks lifecycleCallbacks) {
        callbacks.add(lifecycleCallbacks);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        for (LifecycleCallbacks c : callbacks) c.onActivityCreated(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        for (LifecycleCallbacks c : callbacks) c.onActivityStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for (LifecycleCallbacks c : callbacks) c.onActivityResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (LifecycleCallbacks c : callbacks) c.onActivityPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        for (LifecycleCallbacks c : callbacks) c.onActivityStopped(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        for (LifecycleCallbacks c : callbacks) c.onActivitySaveInstanceState(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        for (LifecycleCallbacks c : callbacks) c.onActivityDestroyed(activity);
    }
}
