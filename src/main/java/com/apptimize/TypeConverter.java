/*
 * An evaluator whose evaluate step is just convert, so subclasses implement only the conversion.
 */
package com.apptimize;

abstract class TypeConverter<T, R> extends TypedEvaluator<T, R> {
    TypeConverter(Class<T> type, R defaultValue) {
        super(type, defaultValue);
    }

    protected abstract R convert(T value);

    @Override
    protected R evaluate(T value) {
        return convert(value);
    }
}
