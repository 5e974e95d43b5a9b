/*
 * Both invoke overloads are empty, so a subclass overrides only the before-call or after-call
 * variant it needs.
 */
package com.apptimize;

import java.lang.reflect.Method;

/** What MethodHooker calls when a hooked framework method runs: before it, and after it with its result. */
abstract class Callback {
    public void invoke(Method method, Object target, Object[] args) {
    }

    public void invoke(Method method, Object target, Object[] args, Object result) {
    }
}
