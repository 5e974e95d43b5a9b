/*
 * An event builder with no fields of its own, created only through create().
 */
package com.apptimize;

/** Asks that everything stored be sent. */
final class FlushAllEvent extends EventBuilder<FlushAllEvent, Flags> {
    private FlushAllEvent() { super(12); }

    static FlushAllEvent create() { return new FlushAllEvent(); }
}
