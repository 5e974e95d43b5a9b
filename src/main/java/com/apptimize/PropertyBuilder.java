/*
 * Pairs a PropertyAccessor, which reads and writes the raw T value on a view of type V, with a
 * Converter between T and the change-side type S. getValue reads and then converts; setValue
 * converts and then writes, and logs a failure instead of throwing it.
 */
package com.apptimize;

import android.view.View;

import org.json.JSONException;

/** One property of a view class (name, kind, converter, accessor): reads and sets its value in the form changes carry. */
class PropertyBuilder<V, T, S> {
    private final String name;
    final PropertyType type;
    final Converter<S, T> converter;
    final PropertyAccessor<V, T> accessor;

    PropertyBuilder(String name, PropertyType type, Converter<S, T> converter, PropertyAccessor<V, T> accessor) {
        this.name = name;
        this.type = type;
        this.converter = converter;
        this.accessor = accessor;
    }

    static <V, T, S> ViewProperty<V, T, S> build(String name, PropertyType type, Converter<S, T> converter,
                                                 PropertyAccessor<V, T> accessor) {
        return new ViewProperty<V, T, S>(name, type, converter, accessor);
    }

    String getName() {
        return name;
    }

    /**
     * Throws the accessor's PropertyException when the view can't be read, and the converter may
     * add a JSONException.
     */
    Object getValue(View view) throws PropertyException, JSONException {
        return converter.fromTarget(accessor.get(view));
    }

    @SuppressWarnings("unchecked")
    void setValue(View view, Object value) {
        // The cast to S is erased, so a value of the wrong type fails with ClassCastException
        // inside toTarget. That and a failed write are both logged under the property name, and
        // the caller gets no signal.
        try {
            accessor.set(view, converter.toTarget((S) value));
        } catch (PropertyException | ClassCastException e) {
            Log.error(ViewTracker.TAG, name, e);
        }
    }
}
