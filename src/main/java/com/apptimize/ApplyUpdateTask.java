/*
 * Carries everything that one configuration update needs, so the update can run later as a
 * Runnable on another thread.
 */
package com.apptimize;

import java.util.Set;

final class ApplyUpdateTask implements Runnable {
    private final SyncController controller;
    private final ExperimentConfig config;
    private final ConfigSnapshot previousResult;
    private final ConfigRecord record;
    private final Set<Long> restoredIds;
    private final EvalContext context;
    private final Runnable callback;

    ApplyUpdateTask(SyncController controller, ExperimentConfig config, ConfigSnapshot previousResult, ConfigRecord record,
                    Set<Long> restoredIds, EvalContext context, Runnable callback) {
        this.controller = controller;
        this.config = config;
        this.previousResult = previousResult;
        this.record = record;
        this.restoredIds = restoredIds;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        // The order matters: the update is applied, then initialization is announced, then the
        // caller's callback runs, so the listeners and the callback see the applied configuration;
        // an exception from applyUpdate skips the other two steps.
        controller.applyUpdate(config, previousResult, record, restoredIds, context);
        controller.notifyInitialized();
        callback.run();
    }
}
