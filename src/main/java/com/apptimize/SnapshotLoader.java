/*
 * Rebuilds a ResultSnapshot from its JSON form in one pass. Counters, experiment ids and event
 * names are read first; the record, both variable maps and the actions are then parsed and passed
 * to the constructor. A missing key or a bad value makes the whole load fail. The error is
 * reported as a parsing error and null is returned, so callers get either a complete snapshot or
 * nothing.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Reads stored results: the record, variables, counters, variant ids, event names and actions. */
final class SnapshotLoader {
    static ResultSnapshot load(JSONObject json, ApptimizeContext context) {
        if (json == null) {
            return null;
        }
        // RuntimeException is caught too, which covers a failed cast to Variable and runtime
        // failures inside the parsers called here.
        try {
            Map<String, Long> counters = new HashMap<>();
            JSONObject object = json.getJSONObject("counters");
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                counters.put(key, object.getLong(key));
            }
            // Sets drop duplicates: experiments [3, 3, 5] give the ids {3, 5}.
            Set<Long> ids = new HashSet<>();
            Set<String> names = new HashSet<>();
            JSONArray array = json.getJSONArray("experiments");
            for (int i = 0; i < array.length(); i++) {
                ids.add(array.getLong(i));
            }
            array = json.getJSONArray("events");
            for (int i = 0; i < array.length(); i++) {
                names.add(array.getString(i));
            }
            return new ResultSnapshot(ConfigRecord.fromJson(json.getJSONObject("record"), context),
                    variables(json.getJSONObject("variables"), context), variables(json.getJSONObject("simple"), context),
                    counters, ids, names, Action.fromJson(json.getJSONArray("actions")));
        } catch (JSONException | RuntimeException e) {
            context.getErrorReporter().report(ErrorCategory.PARSING, e);
            return null;
        }
    }

    private static Map<String, Variable> variables(JSONObject json, ApptimizeContext context) throws JSONException {
        Map<String, Variable> variables = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            variables.put(key, (Variable) VariableParser.parse(json.getJSONObject(key), context));
        }
        return variables;
    }
}
