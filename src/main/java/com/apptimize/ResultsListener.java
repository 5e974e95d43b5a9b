/*
 * Callbacks of a SyncController: one with each new snapshot and one when the controller has
 * initialized, both naming the controller.
 */
package com.apptimize;

interface ResultsListener {
    void onResultsUpdated(SyncController source, ConfigSnapshot results);

    void onInitialized(SyncController source);
}
