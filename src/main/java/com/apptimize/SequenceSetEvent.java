/*
 * Builds the event that records a state number and a set of ids; the id set is copied into a list,
 * so the list's order is the set's iteration order.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Set;

/** A new state (the configuration's priority) with the ids enrolled in it. */
final class SequenceSetEvent extends EventBuilder<SequenceSetEvent, Flags> {
    private SequenceSetEvent() { super(6); }

    static SequenceSetEvent create() { return new SequenceSetEvent(); }

    SequenceSetEvent state(int state) { return put("state", state); }

    SequenceSetEvent sequences(Set<Long> ids) { return put("ids", new ArrayList<>(ids)); }
}
