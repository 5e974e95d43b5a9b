/*
 * Builder for tracked events whose kind setter stores the enum constant's name, not its ordinal.
 */
package com.apptimize;

/** An event that the app tracks, with its kind and attributes. */
final class TrackedEvent extends EventBuilder<TrackedEvent, Flags> {
    private TrackedEvent() { super(1); }

    static TrackedEvent create() { return new TrackedEvent(); }

    TrackedEvent kind(EventType kind) { return put("kind", kind.name()); }
}
