/*
 * onValuesChanged() runs the refresh Runnable on the caller's thread; offline is volatile, so
 * other threads see each update.
 */
package com.apptimize;

/** Told when the app's values or the offline mode change: it runs the re-evaluation it was given. */
class ChangeObserver {
    private final Runnable refresh;
    volatile boolean offline;

    ChangeObserver(Runnable refresh) {
        this.refresh = refresh;
    }

    void onValuesChanged() {
        refresh.run();
    }

    void setOffline(boolean offline) {
        this.offline = offline;
    }
}
