/*
 * Implementations receive only the new state, not the previous one.
 */
package com.apptimize;

/** Told of a change that is on or off: the network's, or whether this process may flush (the service's answer). */
public interface Event {
    void onEvent(boolean on);
}
