/*
 * Builds its event on the EventBuilder base, given 8, and adds a pending_count field through a
 * setter that returns the builder.
 */
package com.apptimize;

/** Records that the store is full, with the count of events pending. */
final class OverflowBuilder extends EventBuilder<OverflowBuilder, Flags> {
    OverflowBuilder() { super(8); }

    OverflowBuilder pendingCount(int count) { return put("pending_count", count); }
}
