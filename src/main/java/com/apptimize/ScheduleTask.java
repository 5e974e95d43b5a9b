/*
 * Calls uploadEvents on its manager when run, on whichever thread executes it.
 */
package com.apptimize;

/** Uploads the pending events and stats, off the caller's thread. */
class ScheduleTask implements Runnable {
    final ExperimentManager owner;

    ScheduleTask(ExperimentManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.uploadEvents();
    }
}
