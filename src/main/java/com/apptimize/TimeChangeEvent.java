/*
 * A factory only: create returns a fresh builder on each call.
 */
package com.apptimize;

/** Makes the events that record a change of the wall clock. */
final class TimeChangeEvent {
    static TimeChangeBuilder create() { return new TimeChangeBuilder(); }
}
