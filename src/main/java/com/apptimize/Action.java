/*
 * Wraps one action's JSON object unchanged and converts lists of actions to and from a JSONArray,
 * keeping their order.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** An action that the configuration asks for, as its JSON. */
final class Action {
    final JSONObject json;

    Action(JSONObject json) {
        this.json = json;
    }

    static JSONArray toJson(List<Action> actions) {
        JSONArray array = new JSONArray();
        for (Action action : actions) {
            array.put(action.json);
        }
        return array;
    }

    /**
     * Throws JSONException when an element is not an object; an empty array gives an empty list.
     */
    static List<Action> fromJson(JSONArray array) throws JSONException {
        List<Action> actions = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            actions.add(new Action(array.getJSONObject(i)));
        }
        return actions;
    }
}
