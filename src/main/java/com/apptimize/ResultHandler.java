/*
 * Holder bundling an owner object, its callable methods keyed by name, and the TaskExecutor for
 * them; the fields are read directly.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.Map;

/** The methods of an owner that may be called by name, and the thread that runs them. */
final class ResultHandler {
    final Object owner;
    final Map<String, Method> methods;
    final TaskExecutor executor;

    ResultHandler(Object owner, Map<String, Method> methods, TaskExecutor executor) {
        this.owner = owner;
        this.methods = methods;
        this.executor = executor;
    }
}
