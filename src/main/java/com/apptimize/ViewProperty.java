/*
 * Extends PropertyBuilder with access to its accessor and value type, a record of the method
 * hooked for it, and read, which turns a live view's current value into a JSON description.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

/** A property that ViewTracker keeps for a view class: it describes itself with a view's value as JSON. */
class ViewProperty<V, T, S> extends PropertyBuilder<V, T, S> {
    private static final String[] KEYS = {ViewTreeNode.strings[11], "type", ViewTreeNode.strings[10], "hooked"}; // name and value: read by ViewTreeNode
    private Method hookedMethod;

    ViewProperty(String name, PropertyType type, Converter<S, T> converter, PropertyAccessor<V, T> accessor) {
        super(name, type, converter, accessor);
    }

    PropertyAccessor<V, T> getTarget() {
        return accessor;
    }

    PropertyType getValueType() {
        return type;
    }

    void setHookedMethod(Method method) {
        hookedMethod = method;
    }

    JSONObject read(View view) throws JSONException, PropertyReadException {
        // The value is read through the accessor, turned back to the source form by fromTarget and
        // wrapped so that collections become JSON types and null becomes JSONObject.NULL; hooked
        // is true once a non-null method was set.
        return new JSONObject().put(KEYS[0], getName()).put(KEYS[1], type.name())
                .put(KEYS[2], JSONObject.wrap(converter.fromTarget(accessor.get(view)))).put(KEYS[3], hookedMethod != null);
    }
}
