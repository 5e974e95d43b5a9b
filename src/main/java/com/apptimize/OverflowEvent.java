/*
 * Every create call returns a new OverflowBuilder.
 */
package com.apptimize;

/** Makes the events that record that the store is full. */
final class OverflowEvent {
    static OverflowBuilder create() { return new OverflowBuilder(); }
}
