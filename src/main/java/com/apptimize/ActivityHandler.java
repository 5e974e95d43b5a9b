/*
 * Single-method callback that is handed an activity to act on.
 */
package com.apptimize;

import android.app.Activity;

interface ActivityHandler {
    void handleActivity(Activity activity);
}
