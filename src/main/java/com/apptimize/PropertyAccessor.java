/*
 * Finds the getter as get plus the name with no arguments, and the setter as set plus the name
 * taking exactly the value class. Both are public methods, looked up again on every call.
 */
package com.apptimize;

import java.lang.reflect.Method;

/** Reads and sets one property of a view class through its getter and setter, found by the property's name. */
class PropertyAccessor<V, T> {
    private static final String[] PREFIXES = {"get", "set"};
    private final Class<V> viewClass;
    private final Class<T> valueClass;
    private final String name;

    PropertyAccessor(Class<V> viewClass, Class<T> valueClass, String name) {
        this.viewClass = viewClass;
        this.valueClass = valueClass;
        this.name = name;
    }

    Class<V> getViewClass() {
        return viewClass;
    }

    Method findMethod() throws NoSuchMethodException {
        // getMethod matches parameter classes exactly, so a setter that takes float is found only
        // with float.class, not Float.class.
        return viewClass.getMethod(PREFIXES[1] + name, valueClass);
    }

    @SuppressWarnings("unchecked")
    T get(Object view) throws PropertyReadException {
        try {
            return (T) viewClass.getMethod(PREFIXES[0] + name).invoke(view);
        } catch (NoSuchMethodException e) {
            // A missing getter becomes PropertyUnavailableException, and any other failure, such
            // as an exception thrown inside the getter, becomes PropertyReadException; set wraps
            // every failure, a missing setter included, in PropertyException.
            throw new PropertyUnavailableException(e);
        } catch (Exception e) {
            throw new PropertyReadException(e);
        }
    }

    void set(Object view, T value) throws PropertyException {
        try {
            findMethod().invoke(view, value);
        } catch (Exception e) {
            throw new PropertyException(e);
        }
    }
}
