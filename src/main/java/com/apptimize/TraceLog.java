/*
 * Logs at verbose level the message, a space, and then either the view's string form or the
 * action's event name.
 */
package com.apptimize;

import android.view.View;

/** Trace of what view handlers apply. */
class TraceLog {
    private static final String TAG = TraceLog.class.getSimpleName();

    static void logView(String message, View view) {
        Log.verbose(TAG, message + ' ' + view);
    }

    static void logAction(String message, StateAction action) {
        Log.verbose(TAG, message + ' ' + action.getEvent());
    }
}
