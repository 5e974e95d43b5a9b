/*
 * Immutable holder of one event name, set at construction and only read afterwards.
 */
package com.apptimize;

/** An action of a view's state: the event it sends when the state is applied. */
class StateAction {
    private final String event;

    StateAction(String event) {
        this.event = event;
    }

    String getEvent() {
        return event;
    }
}
