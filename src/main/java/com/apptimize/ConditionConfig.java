/*
 * A TargetingConfig built from the JSON's "conditions" entry; fromJson() is the only way to create
 * one, because the constructor is private.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

final class ConditionConfig extends TargetingConfig {
    private ConditionConfig(JSONObject json, ApptimizeContext context) throws JSONException {
        super("conditions", json, context);
    }

    static ConditionConfig fromJson(JSONObject json, ApptimizeContext context) throws JSONException {
        return new ConditionConfig(json, context);
    }
}
