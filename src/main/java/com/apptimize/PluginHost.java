/*
 * Forwards each event name unchanged to the experiment manager's trackEvent, one call per
 * dispatch.
 */
package com.apptimize;

/** Tracks the events that views' states send (on apply, enter and exit) through the experiment manager. */
class PluginHost {
    private final ExperimentManager manager;

    PluginHost(ExperimentManager manager) {
        this.manager = manager;
    }

    void dispatch(String event) {
        manager.trackEvent(event);
    }
}
