/*
 * Reads a JSON value entry: with a "name" key it becomes a named Variable, otherwise a plain
 * ConvertedValue; a missing "value" gives null.
 */
package com.apptimize;

import org.json.JSONObject;

final class VariableParser {
    static ConvertedValue parse(JSONObject json, ApptimizeContext context) {
        Object value = json.opt("value");
        return json.has("name") ? new Variable(json.optString("name"), value) : new ConvertedValue(value);
    }
}
