/*
 * Both the background and the return-from-background callbacks call the owner's scheduleUpload, so
 * a round trip to the background asks for an upload twice; onForeground does nothing.
 */
package com.apptimize;

import android.app.Activity;

/** Uploads what is pending when the app goes to the background, and on its return. */
class LifecycleCallback implements AppStateListener {
    final ExperimentManager owner;

    LifecycleCallback(ExperimentManager owner) {
        this.owner = owner;
    }

    @Override
    public void onBackground() {
        owner.scheduleUpload();
    }

    @Override
    public void onForeground(Activity activity) {
    }

    @Override
    public void onReturnFromBackground(Activity activity) {
        owner.scheduleUpload();
    }
}
