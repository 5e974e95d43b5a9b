/*
 * Read from JSON by fromJson, the only way to build one, and turned into a config message by
 * RuleOverrides.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A variant given to the user by name, whatever the selection. */
final class RuleOverride {
    final String name;
    final long id;
    final long startTime;

    private RuleOverride(String name, long id, long startTime) {
        this.name = name;
        this.id = id;
        this.startTime = startTime;
    }

    static RuleOverride fromJson(JSONObject json) throws JSONException {
        // The name and id are required, so a missing one throws JSONException; a missing start
        // becomes 0.
        return new RuleOverride(json.getString("name"), json.getLong("id"), json.optLong("start"));
    }
}
