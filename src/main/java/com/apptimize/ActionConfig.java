/*
 * A named datastore node that holds an action's JSON: a missing id becomes 0 and a missing name
 * becomes null, and toJson gives back the same object.
 */
package com.apptimize;

import org.json.JSONObject;

final class ActionConfig extends DatastoreNode {
    final Action action;

    private ActionConfig(JSONObject json) {
        super(json.optLong("id"), json.optString("name", null));
        this.action = new Action(json);
    }

    static ActionConfig fromJson(JSONObject json, ApptimizeContext context) {
        return new ActionConfig(json);
    }

    JSONObject toJson() {
        return action.json;
    }
}
