/*
 * A Runnable that calls enterBackground() on the given ActivityTracker, so that call can be
 * scheduled.
 */
package com.apptimize;

class BackgroundTimeoutTask implements Runnable {
    private final ActivityTracker tracker;

    BackgroundTimeoutTask(ActivityTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        tracker.enterBackground();
    }
}
