/*
 * Forwards each activity reported through the ActivityListener callback directly to the wrapped
 * ActivityHandler's handleActivity.
 */
package com.apptimize;

import android.app.Activity;

class ActivityCallbackAdapter implements ActivityListener {
    final ActivityHandler handler;
    ActivityCallbackAdapter(ActivityHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onActivityAvailable(final Activity activity) {
        handler.handleActivity(activity);
    }
}
