/*
 * Parses the array under a given key into an unmodifiable list of conditions and writes it back
 * under the same key; fromJson uses the key targeting.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The conditions a configuration holds under one key. */
class TargetingConfig implements ConditionGroup {
    private final String key;
    private final List<Condition> conditions;

    TargetingConfig(String key, JSONObject json, ApptimizeContext context) throws JSONException {
        this.key = key;
        this.conditions = parse(ConfigItem.arrayOf(json, key), context);
    }

    static TargetingConfig fromJson(JSONObject json, ApptimizeContext context) throws JSONException {
        return new TargetingConfig("targeting", json, context);
    }

    static List<Condition> parse(JSONArray array, ApptimizeContext context) throws JSONException {
        List<Condition> conditions = new ArrayList<>();
        // Conditions keep the array's order.
        for (int i = 0; i < array.length(); i++) {
            conditions.add(Condition.fromJson(array.getJSONObject(i), context));
        }
        // Callers get a read-only list, so the list cannot be altered after parsing.
        return Collections.unmodifiableList(conditions);
    }

    @Override
    public List<Condition> getConditions() {
        return conditions;
    }

    void writeTo(JSONObject json) throws JSONException {
        // An empty list writes nothing, so the key is absent from the output rather than holding
        // an empty array.
        if (!conditions.isEmpty()) {
            json.put(key, Condition.toJsonArray(conditions));
        }
    }
}
