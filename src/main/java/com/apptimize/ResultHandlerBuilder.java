/*
 * Fills a name-to-method map through chained addMethod calls; build then pairs the map with the
 * owner and an executor in a ResultHandler.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/** Collects the methods of an owner that may be called by name. */
final class ResultHandlerBuilder {
    private final Object owner;
    private final Map<String, Method> methods = new HashMap<>();

    ResultHandlerBuilder(Object owner) {
        this.owner = owner;
    }

    ResultHandlerBuilder addMethod(String name, Method method) {
        // A repeated name replaces the earlier method.
        methods.put(name, method);
        return this;
    }

    ResultHandler build(TaskExecutor executor) {
        // Passes this builder's own map, so methods added after build also appear in the built
        // handler.
        return new ResultHandler(owner, methods, executor);
    }
}
