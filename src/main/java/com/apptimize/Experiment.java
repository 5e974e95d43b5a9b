/*
 * A path step keeps its class as the class name. format turns an ordered list of steps into a JSON
 * array of type, name and index objects, keeping the list order.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/** One step of a path: a class, a name and an index (a view's place among its siblings, or its id). */
class Experiment {
    final String type;
    final String name;
    final int index;

    /**
     * type must be non-null, since getName is called on it.
     */
    Experiment(Class<?> type, String name, int index) {
        this.type = type.getName();
        this.name = name;
        this.index = index;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("type", type).put("name", name).put("index", index);
    }

    static JSONArray format(List<Experiment> path) throws JSONException {
        JSONArray result = new JSONArray();
        for (Experiment step : path) {
            result.put(step.toJson());
        }
        return result;
    }
}
