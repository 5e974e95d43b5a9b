/*
 * Holds a named value together with the dictionary key it sits under; getKey returns that key
 * unchanged.
 */
package com.apptimize;

/** A variable whose value is kept under a key of a dictionary variable. */
class KeyedVariable extends Variable {
    private final String key;

    KeyedVariable(String name, Object value, String key) {
        super(name, value);
        this.key = key;
    }

    String getKey() { return key; }
}
