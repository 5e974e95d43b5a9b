/*
 * Parses an event rule from JSON. The id and name go to the base node, the any and all arrays
 * become condition lists through TargetingConfig.parse, and the action object becomes the Action.
 * The input JSON is kept and returned as-is by toJson.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** An event rule: its action is taken when any of its any-conditions or all of its all-conditions hold. */
final class EventConfig extends GlobalRuleNode implements ConditionGroup {
    private final JSONObject json;
    private final List<Condition> anyConditions;
    private final List<Condition> allConditions;
    private final Action action;

    private EventConfig(JSONObject json, List<Condition> anyConditions, List<Condition> allConditions) throws JSONException {
        // A missing id defaults to 0 through optLong, while a missing name or action throws
        // JSONException.
        super(json.optLong("id"), json.getString("name"));
        this.json = json;
        this.anyConditions = anyConditions;
        this.allConditions = allConditions;
        this.action = new Action(json.getJSONObject("action"));
    }

    static EventConfig fromJson(JSONObject json, ApptimizeContext context) throws JSONException {
        return new EventConfig(json, TargetingConfig.parse(arrayOf(json, "any"), context),
                TargetingConfig.parse(arrayOf(json, "all"), context));
    }

    JSONObject toJson() {
        return json;
    }

    List<Condition> getAnyConditions() {
        return anyConditions;
    }

    List<Condition> getAllConditions() {
        return allConditions;
    }

    @Override
    public List<Condition> getConditions() {
        return allConditions;
    }

    Action getAction() {
        return action;
    }
}
