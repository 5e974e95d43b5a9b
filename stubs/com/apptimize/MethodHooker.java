package com.apptimize;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for hooking framework methods at run time, which no served package can do here: it keeps the
 * callbacks it is given, per method, and hooks nothing, so the framework never calls them.
 */
class MethodHooker {
    static final Map<Method, List<Callback>> callbacks = new LinkedHashMap<Method, List<Callback>>();

    static boolean isSupported() {
        return true;
    }

    static synchronized void addCallback(Method method, Callback callback) {
        List<Callback> list = callbacks.get(method);
        if (list == null) {
            callbacks.put(method, list = new ArrayList<Callback>());
        }
        list.add(callback);
    }

    static synchronized void addCallbackOnce(Method method, Callback callback) {
        List<Callback> list = callbacks.get(method);
        if (list == null || list.isEmpty()) {
            addCallback(method, callback);
        }
    }
}
