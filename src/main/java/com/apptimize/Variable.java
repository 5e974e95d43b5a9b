/*
 * A converted value that also carries the variable's name and can write both as a name/value JSON
 * pair.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class Variable extends ConvertedValue {
    final String name;

    Variable(String name, Object value) {
        super(value);
        this.name = name;
    }

    Object getValue() { return value; }

    /**
     * With no value there is no runtime class to report, so Object.class is returned.
     */
    Class<?> getType() { return value == null ? Object.class : value.getClass(); }

    // a variant without a value of its own leaves the app's default
    boolean usesDefault() { return value == null || value == JSONObject.NULL; }

    JSONObject toJson() throws JSONException {
        // A null value is written as JSONObject.NULL, because put with null would drop the key.
        return new JSONObject().put("name", name).put("value", value == null ? JSONObject.NULL : value);
    }
}
