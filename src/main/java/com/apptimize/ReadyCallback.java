/*
 * A Runnable that calls scheduleUpload on its manager each time it runs.
 */
package com.apptimize;

/** When a source the manager attached to is ready: upload what is pending. */
class ReadyCallback implements Runnable {
    final ExperimentManager owner;

    ReadyCallback(ExperimentManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.scheduleUpload();
    }
}
