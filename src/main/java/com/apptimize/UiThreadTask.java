/*
 * Packages one activity-started callback as a Runnable, so it can be queued and run later with the
 * activity it captured.
 */
package com.apptimize;

import android.app.Activity;

class UiThreadTask implements Runnable {
    private final ActivityRunner runner;
    private final Activity activity;

    UiThreadTask(ActivityRunner runner, Activity activity) {
        this.runner = runner;
        this.activity = activity;
    }

    @Override
    public void run() {
        runner.onActivityStarted(activity);
    }
}
