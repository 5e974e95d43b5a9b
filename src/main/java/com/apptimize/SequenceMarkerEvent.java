/*
 * A chained EventBuilder whose markSequence stores one id under "marker"; instances come only from
 * create.
 */
package com.apptimize;

/** Marks one id (an enrolled test) in the sequence of events. */
final class SequenceMarkerEvent extends EventBuilder<SequenceMarkerEvent, Flags> {
    private SequenceMarkerEvent() { super(3); }

    static SequenceMarkerEvent create() { return new SequenceMarkerEvent(); }

    SequenceMarkerEvent markSequence(long id) { return put("marker", id); }
}
