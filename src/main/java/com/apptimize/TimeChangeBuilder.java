/*
 * Each setter stores one time under its own key and returns the builder, so calls can chain.
 */
package com.apptimize;

/** Records that the wall clock went back: the time expected and the time found. */
final class TimeChangeBuilder extends EventBuilder<TimeChangeBuilder, Flags> {
    TimeChangeBuilder() { super(7); }

    TimeChangeBuilder expectedTimestamp(long time) { return put("expected_timestamp", time); }

    TimeChangeBuilder actualTimestamp(long time) { return put("actual_timestamp", time); }
}
