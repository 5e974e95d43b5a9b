/*
 * Each run only hands buffer::flush to the execute method of the session's dispatcher, so the
 * flush happens wherever that dispatcher runs its work, not inside this run.
 */
package com.apptimize;

/** Every so often, has the SDK thread write the buffered events to the store. */
final class PendingEventFlushTask implements Runnable {
    private final ApptimizeContext session;
    private final PendingEventBuffer buffer;

    PendingEventFlushTask(ApptimizeContext session, PendingEventBuffer buffer) {
        this.session = session;
        this.buffer = buffer;
    }

    @Override
    public void run() {
        session.getDispatcher().execute(buffer::flush);
    }
}
