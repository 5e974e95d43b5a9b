/*
 * Built from one JSON object: the id (0 when absent), the required name, the optional value and
 * conditions parsed from its "conditions" array; the object itself is kept and handed back
 * unchanged by toJson.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** A variable with its default value and the conditions under which it holds. */
final class VariableConfig extends PropertiesNode implements ConditionGroup {
    private final JSONObject json;
    final ConvertedValue value;
    private final List<Condition> conditions;

    private VariableConfig(JSONObject json, List<Condition> conditions) throws JSONException {
        super(json.optLong("id"), json.getString("name"));
        this.json = json;
        this.value = new ConvertedValue(json.opt("value"));
        this.conditions = conditions;
    }

    static VariableConfig fromJson(JSONObject json, ApptimizeContext context) throws JSONException {
        // The conditions are parsed first and handed to the constructor ready-made.
        return new VariableConfig(json, TargetingConfig.parse(arrayOf(json, "conditions"), context));
    }

    JSONObject toJson() {
        return json;
    }

    @Override
    public List<Condition> getConditions() {
        return conditions;
    }
}
