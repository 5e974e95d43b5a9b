/*
 * An event builder with no fields of its own, created only through create().
 */
package com.apptimize;

/** Asks that what is pending be sent now. */
final class FlushNowEvent extends EventBuilder<FlushNowEvent, Flags> {
    private FlushNowEvent() { super(4); }

    static FlushNowEvent create() { return new FlushNowEvent(); }
}
