/*
 * Holds a target and the name-to-method map that HookBuilder filled. dispatch() looks up the name
 * and invokes the method reflectively, logging reflective failures instead of throwing them.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.Map;

/** Calls a method of its target by the name it was registered under; a call by another name does nothing. */
class Hook {
    private static final String TAG = Hook.class.getSimpleName();
    private final Object target;
    private final Map<String, Method> methods;

    Hook(Object target, Map<String, Method> methods) {
        this.target = target;
        this.methods = methods;
    }

    void dispatch(String name, Object... args) {
        Method method = methods.get(name);
        if (method == null) return;
        try {
            method.invoke(target, args);
        } catch (ReflectiveOperationException e) {
            // InvocationTargetException is a ReflectiveOperationException, so an exception thrown
            // inside the target method is also logged here and not rethrown.
            Log.error(TAG, name, e);
        }
    }
}
