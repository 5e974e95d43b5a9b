/*
 * Wraps one value, of any type or null, in a final field.
 */
package com.apptimize;

/** A variable's value as the configuration gives it. */
class ConvertedValue {
    final Object value;

    ConvertedValue(Object value) {
        this.value = value;
    }
}
