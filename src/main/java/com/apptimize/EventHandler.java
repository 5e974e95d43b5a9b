/*
 * Registers itself with the core under its key on construction, so calls from other processes can
 * be routed to it. send and update pass the owner's calls and stamps outward. stampFor runs a
 * named method on the owner by reflection and returns the owner's current time.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.Map;

/** Sends its owner's calls to the other processes through the core, and makes there the calls they send. */
class EventHandler {
    private static final String TAG = EventHandler.class.getSimpleName();
    private final ApptimizeCore core;
    private final String key;
    private final Clock owner;
    private final Map<String, Method> methods;

    EventHandler(ApptimizeCore core, String key, Clock owner, Map<String, Method> methods) {
        this.core = core;
        this.key = key;
        this.owner = owner;
        this.methods = methods;
        core.putHandler(key, this);
    }

    Clock getClock() {
        return owner;
    }

    void send(String name, long stamp, Object... args) {
        core.trackEvent(key, name, stamp, args);
    }

    // tells the other processes the owner's new stamp
    void update(long stamp) {
        core.recordTiming(key, stamp);
    }

    // makes the call another process made, and gives the owner's stamp after it
    long stampFor(String name, Object[] args) {
        try {
            // An unknown name gives a null method; its NullPointerException is caught and logged
            // like a failed call, and the stamp is still returned.
            Method method = methods.get(name);
            method.setAccessible(true);
            method.invoke(owner, args);
        } catch (Exception e) {
            Log.error(TAG, "call failed: " + name, e);
        }
        return owner.currentTime();
    }
}
