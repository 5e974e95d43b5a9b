/*
 * Turns a forced variant into a state entry: a minimal JSON holding only its id and name is parsed
 * into a TestNode and wrapped with the start time.
 */
package com.apptimize;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class RuleOverrides {
    static ConfigMessage createMessage(RuleOverride override) throws JSONException {
        JSONObject variant = new JSONObject().put("id", override.id).put("name", override.name);
        return new ConfigMessage(TestNode.fromJson(variant, 0, null, null), override.startTime);
    }

    static void applyOverride(RuleOverride override, Map<Long, ConfigMessage> states) throws JSONException {
        // Keyed by the variant id, so an existing state for the same id is replaced.
        states.put(override.id, createMessage(override));
    }
}
