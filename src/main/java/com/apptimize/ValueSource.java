/*
 * Base for the places a condition reads its tested value from: subclasses supply getValue for an
 * event context, while the JSON key and text name the source in debug logs and in written JSON.
 */
package com.apptimize;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/** Where a condition takes the value it tests. */
abstract class ValueSource {
    private static final Pattern VERSION = Pattern.compile("\\d+(\\.\\d+)+");
    private final String jsonKey;
    final String text;

    ValueSource(String jsonKey, String text) {
        this.jsonKey = jsonKey;
        this.text = text;
    }

    abstract Object getValue(EventContext context);

    boolean isVersion(EventContext context) {
        Object value = getValue(context);
        // The value must be a string of dot-separated digit groups with at least two groups: "1.2"
        // and "10.0.3" match, "1" and "1.a" do not.
        return value instanceof String && VERSION.matcher((String) value).matches();
    }

    void onMissingValue() {
        Log.debug(Condition.TAG, jsonKey + ": " + text);
    }

    void writeTo(JSONObject json) throws JSONException {
        json.put(jsonKey, text);
    }
}
