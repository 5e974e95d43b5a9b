/*
 * When run, calls onInitialized on every observer of the controller in iteration order, passing
 * the controller itself.
 */
package com.apptimize;

final class InitializedTask implements Runnable {
    private final SyncController controller;

    InitializedTask(SyncController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        for (ResultsListener listener : controller.observers) {
            listener.onInitialized(controller);
        }
    }
}
