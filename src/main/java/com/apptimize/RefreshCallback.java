/*
 * Runs finishRefresh with the stored flag and snapshot, then the follow-up task, in that order and
 * on the same thread; then must not be null.
 */
package com.apptimize;

/** Runs when the sync controller has re-evaluated the stored configuration: finishes the refresh, then its task. */
class RefreshCallback implements Runnable {
    final ExperimentManager owner;
    final boolean didChangeState;
    final ConfigSnapshot deviceSnapshot;
    final Runnable then;

    RefreshCallback(ExperimentManager owner, boolean didChangeState, ConfigSnapshot deviceSnapshot, Runnable then) {
        this.owner = owner;
        this.didChangeState = didChangeState;
        this.deviceSnapshot = deviceSnapshot;
        this.then = then;
    }

    @Override
    public void run() {
        owner.finishRefresh(didChangeState, deviceSnapshot);
        then.run();
    }
}
