/*
 * When run, first tells the SyncController that it is initialized, then runs the given callback,
 * so the callback sees the initialized state.
 */
package com.apptimize;

final class DefaultStateTask implements Runnable {
    private final SyncController controller;
    private final Runnable callback;

    DefaultStateTask(SyncController controller, Runnable callback) {
        this.controller = controller;
        this.callback = callback;
    }

    @Override
    public void run() {
        controller.notifyInitialized();
        callback.run();
    }
}
