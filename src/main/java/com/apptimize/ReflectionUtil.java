/*
 * Resolves a method by name and exact parameter types up the class chain, including methods that
 * aren't public.
 */
package com.apptimize;

import java.lang.reflect.Method;

final class ReflectionUtil {
    // Looks for the method in the class and then in its superclasses.
    static Method findMethod(Class<?> type, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        // getDeclaredMethod sees only one class's own methods, so the loop climbs to each
        // superclass. The nearest override wins, and interfaces are never searched.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod(name, parameterTypes);
            } catch (NoSuchMethodException e) {
                // try the superclass
            }
        }
        // The message holds only the class and method name, not the parameter types.
        throw new NoSuchMethodException(type.getName() + '.' + name);
    }
}
