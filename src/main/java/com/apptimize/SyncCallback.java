/*
 * Forwards each results update to applyRefresh with false and the new snapshot; the initialization
 * callback does nothing.
 */
package com.apptimize;

/** Applies each new result of the sync controller to the experiment manager. */
class SyncCallback implements ResultsListener {
    final ExperimentManager owner;

    SyncCallback(ExperimentManager owner) {
        this.owner = owner;
    }

    @Override
    public void onResultsUpdated(SyncController source, ConfigSnapshot results) {
        owner.applyRefresh(false, results);
    }

    @Override
    public void onInitialized(SyncController source) {
    }
}
