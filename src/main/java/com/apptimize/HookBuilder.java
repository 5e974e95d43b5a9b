/*
 * A fluent builder. Each withMethod() makes a method accessible and stores it under a name, and
 * build() wraps the target and the map in a Hook.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/** Collects the methods of its target that a Hook may call by name. */
class HookBuilder {
    private final Object target;
    private final Map<String, Method> methods = new HashMap<>();

    HookBuilder(Object target) {
        this.target = target;
    }

    HookBuilder withMethod(String name, Method method) {
        method.setAccessible(true);
        // Registering the same name twice keeps the later method.
        methods.put(name, method);
        return this;
    }

    Hook build(ApptimizeOptions options) {
        // The map is handed over, not copied, so a withMethod() call after build() also changes
        // the built Hook.
        return new Hook(target, methods);
    }
}
