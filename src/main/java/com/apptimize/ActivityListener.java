/*
 * Callback handed an available activity; ActivityWatcher keeps a queue of waiting ones.
 */
package com.apptimize;

import android.app.Activity;

interface ActivityListener {
    void onActivityAvailable(Activity activity);
}
