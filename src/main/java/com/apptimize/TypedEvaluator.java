/*
 * apply evaluates values of the given type and returns the default for everything else, null
 * included: with type Long, apply("x") returns the default.
 */
package com.apptimize;

/** Evaluates the values of one type; others get the default value. */
abstract class TypedEvaluator<T, R> extends FilterVisitor {
    private final Class<T> type;
    private final R defaultValue;

    TypedEvaluator(Class<T> type, R defaultValue) {
        super(null);
        this.type = type;
        this.defaultValue = defaultValue;
    }

    protected abstract R evaluate(T value);

    R defaultValue() {
        return defaultValue;
    }

    R apply(Object value) {
        return type.isInstance(value) ? evaluate(type.cast(value)) : defaultValue;
    }
}
