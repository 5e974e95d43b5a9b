/*
 * An immutable pair of a type and an event name, both fixed at construction and neither checked
 * for null.
 */
package com.apptimize;

/** An event of a view's state, sent when the view's handler dispatches events of its type (enter or exit). */
class EventTrigger {
    private final String type;
    private final String event;

    EventTrigger(String type, String event) {
        this.type = type;
        this.event = event;
    }

    String getType() {
        return type;
    }

    String getEvent() {
        return event;
    }
}
