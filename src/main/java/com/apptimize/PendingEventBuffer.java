/*
 * Buffers events in memory and writes them to the database in one write transaction at a time.
 * start builds the buffer and schedules a flush task on the given executor. The enqueue, size,
 * flush, writeTo and clear methods each run the dispatcher's thread check first, and the
 * LinkedList itself is unsynchronized.
 */
package com.apptimize;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A thread-like class which functions to provide local batching of events. The owner
 * of this class is responsible for initiating and terminating its execution via start
 * and stop respectively.
 */
public class PendingEventBuffer {

    private final StorageProvider storage;
    private final List<Flags> pendingEvents = new LinkedList<>();
    private ApptimizeContext session;
    /**
     * Handle returned by scheduleWithFixedDelay, kept so that stop can cancel it.
     */
    private ScheduledFuture<?> flushTask;

    private PendingEventBuffer(final StorageProvider storage, ApptimizeContext session) {
        this.storage = storage;
        this.session = session;
    }

    public static PendingEventBuffer start(final StorageProvider storage, ApptimizeContext session, ScheduledExecutorService scheduledExecutorService) {
        final PendingEventBuffer pendingEventBuffer = new PendingEventBuffer(storage, session);
        PendingEventFlushTask task = new PendingEventFlushTask(session, pendingEventBuffer);
        // The first run comes after 2000 ms, then 2000 ms pass between the end of one run and the
        // start of the next.
        pendingEventBuffer.flushTask = scheduledExecutorService.scheduleWithFixedDelay(task, 2000L, 2000L, TimeUnit.MILLISECONDS);
        return pendingEventBuffer;
    }


    public void stop() {
        // Passing false lets a run already in progress finish rather than interrupting it.
        flushTask.cancel(false);
    }

    public void enqueue(Flags event) {
        session.getDispatcher().checkThread();
        pendingEvents.add(event);
    }

    public int size() {
        session.getDispatcher().checkThread();
        return pendingEvents.size();
    }

    public void flush() {
        session.getDispatcher().checkThread();
        // An empty buffer opens no transaction.
        if (!pendingEvents.isEmpty()) {
            final SyncListener writer = storage.database().beginWrite();
            try {
                writer.writeEvents(pendingEvents);
                writer.markSuccessful();
            } finally {
                writer.end();
            }
            // The buffer is cleared only after the transaction ends normally; if writing throws,
            // the events stay buffered for a later attempt.
            pendingEvents.clear();
        }
    }

    public void writeTo(SyncListener writer) {
        session.getDispatcher().checkThread();
        if (!pendingEvents.isEmpty()) {
            // Writes into the caller's transaction without clearing, so the events stay buffered
            // until clear or flush is called.
            writer.writeEvents(pendingEvents);
        }
    }

    public void clear() {
        session.getDispatcher().checkThread();
        pendingEvents.clear();
    }
}
