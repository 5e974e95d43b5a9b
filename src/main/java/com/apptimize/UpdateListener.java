/*
 * Implementations may run done later; SourceAdapter runs it at once.
 */
package com.apptimize;

/** Told of each new configuration before it is applied; the update goes on once it runs done. */
interface UpdateListener {
    void onUpdate(ExperimentConfig config, Runnable done);
}
