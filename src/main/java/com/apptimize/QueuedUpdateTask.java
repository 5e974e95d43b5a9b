/*
 * Carries one pending configuration update with its priority. Under the controller's lock, run
 * drops the update if the current record has a higher priority; otherwise it installs the record
 * and applies the update.
 */
package com.apptimize;

import java.util.Set;

/** Makes a new record current and processes it, unless a record of a higher priority came first. */
final class QueuedUpdateTask implements Runnable {
    private final SyncController controller;
    private final int priority;
    private final ConfigRecord record;
    private final ExperimentConfig config;
    private final ConfigSnapshot previousResult;
    private final Set<Long> restoredIds;
    private final EvalContext context;

    QueuedUpdateTask(SyncController controller, int priority, ConfigRecord record, ExperimentConfig config,
                     ConfigSnapshot previousResult, Set<Long> restoredIds, EvalContext context) {
        this.controller = controller;
        this.priority = priority;
        this.record = record;
        this.config = config;
        this.previousResult = previousResult;
        this.restoredIds = restoredIds;
        this.context = context;
    }

    @Override
    public void run() {
        // Locking the controller keeps the priority check, the record swap and applyUpdate
        // together against other code that locks the same controller.
        synchronized (controller) {
            ConfigRecord current = controller.getCurrentRecord();
            // An equal priority replaces the current record, and a missing record or config never
            // blocks. For example, with current priority 5, a task of priority 3 is dropped, while
            // 5 or 7 is applied.
            if (current != null && current.getConfig() != null && current.getConfig().getPriority() > priority) {
                return;
            }
            controller.currentState.setRecord(record);
            controller.applyUpdate(config, previousResult, record, restoredIds, context);
        }
    }
}
