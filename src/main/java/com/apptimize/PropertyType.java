/*
 * Each constant carries the Java class its values must have: TEXT takes any CharSequence, INTEGER
 * an Integer.
 */
package com.apptimize;

/** The kind of a view property's values, with their class. */
enum PropertyType {
    TEXT(CharSequence.class), INTEGER(Integer.class);

    static boolean flag;
    private final Class<?> valueClass;

    PropertyType(Class<?> valueClass) {
        this.valueClass = valueClass;
    }

    Class<?> getValueClass() {
        return valueClass;
    }
}
