/*
 * Each time an activity becomes available, it runs the stored task through the runner's runLocked
 * without using the activity itself.
 */
package com.apptimize;

import android.app.Activity;

class RunnableListener implements ActivityListener {
    private final ActivityRunner runner;
    private final Runnable runnable;

    RunnableListener(ActivityRunner runner, Runnable runnable) {
        this.runner = runner;
        this.runnable = runnable;
    }

    @Override
    public void onActivityAvailable(Activity activity) {
        runner.runLocked(runnable);
    }
}
