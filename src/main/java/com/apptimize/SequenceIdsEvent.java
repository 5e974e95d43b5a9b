/*
 * A chained EventBuilder: sequences stores the ids under "ids" as a list in the set's iteration
 * order, and identity sets the identity and returns this.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Set;

/** The ids enrolled now, with the identity they belong to. */
final class SequenceIdsEvent extends EventBuilder<SequenceIdsEvent, Flags> {
    private SequenceIdsEvent() { super(10); }

    static SequenceIdsEvent create() { return new SequenceIdsEvent(); }

    SequenceIdsEvent sequences(Set<Long> ids) { return put("ids", new ArrayList<>(ids)); }

    SequenceIdsEvent identity(Object identity) {
        setIdentity(identity);
        return this;
    }
}
