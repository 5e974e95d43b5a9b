/*
 * Captures an event and its flush policy so that the sender's handleResult() runs on whichever
 * thread executes this task, not on the caller's thread.
 */
package com.apptimize;

/** Has the sender number and store one event on its thread. */
final class HandleEventTask implements Runnable {
    private final EventSender sender;
    private final EventBuilder<?, ?> event;
    private final FlushPolicy policy;

    HandleEventTask(EventSender sender, EventBuilder<?, ?> event, FlushPolicy policy) {
        this.sender = sender;
        this.event = event;
        this.policy = policy;
    }

    @Override
    public void run() {
        sender.handleResult(event, policy);
    }
}
