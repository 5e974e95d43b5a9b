/*
 * Maps names to methods, with a later register replacing an earlier one of the same name. build
 * then creates an EventHandler keyed by the owner's app key, using the core from the owner's
 * config.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/** Collects the controller's methods that other processes may call by name. */
final class EventHandlerBuilder {
    private final SyncController owner;
    private final Map<String, Method> methods = new HashMap<>();

    EventHandlerBuilder(SyncController owner) {
        this.owner = owner;
    }

    EventHandlerBuilder register(String name, Method method) {
        methods.put(name, method);
        return this;
    }

    EventHandler build(ApptimizeOptions settings) {
        return new EventHandler(owner.config.getCore(), owner.appKey, owner, methods);
    }
}
