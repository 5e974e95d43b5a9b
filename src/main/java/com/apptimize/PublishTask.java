/*
 * Built with a snapshot on the publishing side and run wherever it is posted; run wraps the task
 * and the snapshot in a ResultsHolder and runs a ResultsNotifier on the same thread.
 */
package com.apptimize;

import java.util.List;

/** Hands new results to the controller's ResultsListeners. */
final class PublishTask implements Runnable {
    final List<ResultsListener> listeners;
    private final SyncController source;
    private final ConfigSnapshot results;

    PublishTask(SyncController source, ConfigSnapshot results) {
        this.source = source;
        // Holds the controller's own observers list, not a copy, so the list read at run time is
        // the controller's current one.
        this.listeners = source.observers;
        this.results = results;
    }

    SyncController getSource() {
        return source;
    }

    @Override
    public void run() {
        new ResultsNotifier(new ResultsHolder(this, results)).run();
    }
}
