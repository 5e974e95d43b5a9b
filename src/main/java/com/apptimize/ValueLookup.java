/*
 * Wraps a name-to-value map for lookups; getValues returns the very map given to the constructor,
 * so changes to it show through.
 */
package com.apptimize;

import java.util.Map;

/** Values by name. */
class ValueLookup {
    private final Map<String, Object> values;

    ValueLookup(Map<String, Object> values) {
        this.values = values;
    }

    boolean contains(String name) {
        return values.containsKey(name);
    }

    Object get(String name) {
        return values.get(name);
    }

    Map<String, Object> getValues() {
        return values;
    }
}
