/*
 * Wraps one PendingEventBuffer fixed at construction; ExperimentController flushes it through
 * getQueue.
 */
package com.apptimize;

/** Hands out the buffer of pending events that it serves. */
class Dispatcher {
    private final PendingEventBuffer queue;

    Dispatcher(PendingEventBuffer queue) {
        this.queue = queue;
    }

    PendingEventBuffer getQueue() { return queue; }
}
