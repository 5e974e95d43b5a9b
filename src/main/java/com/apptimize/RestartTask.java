/*
 * Calls markReady on its sender each time it runs; its place after earlier tasks comes from the
 * queue it is posted to.
 */
package com.apptimize;

/** Runs after the tasks queued before it, and marks the sender ready again. */
final class RestartTask implements Runnable {
    private final EventSender sender;

    RestartTask(EventSender sender) {
        this.sender = sender;
    }

    @Override
    public void run() {
        sender.markReady();
    }
}
