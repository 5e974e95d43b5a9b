/*
 * Adds nothing to Variable: it only passes the name and value up.
 */
package com.apptimize;

/** A value set on this device over what the configuration gives. */
class OverrideValue extends Variable {
    OverrideValue(String name, Object value) {
        super(name, value);
    }
}
