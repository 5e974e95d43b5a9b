/*
 * Calls every listener in the manager's processedListeners, in list order, on whichever thread
 * runs the task.
 */
package com.apptimize;

/** After a refresh: tells the app's processed listeners that the experiments are processed. */
class RefreshTask implements Runnable {
    final ExperimentManager owner;

    RefreshTask(ExperimentManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        for (Apptimize.OnExperimentsProcessedListener listener : owner.processedListeners) {
            listener.onExperimentsProcessed();
        }
    }
}
