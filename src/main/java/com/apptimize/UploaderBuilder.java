/*
 * Gathers name-to-Method entries, where a repeated name replaces the earlier one, then builds an
 * EventHandler from the core, the owner's class name, the owner and the map.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/** Collects a store's methods that other processes may call by name. */
final class UploaderBuilder {
    private final Clock owner;
    private final Map<String, Method> methods = new HashMap<>();

    UploaderBuilder(Clock owner) {
        this.owner = owner;
    }

    UploaderBuilder register(String name, Method method) {
        methods.put(name, method);
        return this;
    }

    EventHandler build(ApptimizeCore core) {
        return new EventHandler(core, owner.getClass().getName(), owner, methods);
    }
}
