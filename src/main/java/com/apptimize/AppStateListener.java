/*
 * Callbacks for app state changes; ActivityTracker.addListener takes one, as the example run
 * shows.
 */
package com.apptimize;

import android.app.Activity;

/** Told when the app comes to the foreground, goes to the background and returns from it. */
interface AppStateListener {
    void onForeground(Activity activity);

    void onReturnFromBackground(Activity activity);

    void onBackground();
}
