/*
 * Holds the id and name shared by configuration nodes; a node is a leaf unless a subclass
 * overrides getChildren().
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** A node of the configuration tree below its root. */
abstract class ConfigItem implements Visitable {
    final long id;
    final String name;

    ConfigItem(long id, String name) {
        this.id = id;
        this.name = name;
    }

    long getId() {
        return id;
    }

    @Override
    public List<Visitable> getChildren() {
        return Collections.emptyList();
    }

    static JSONArray arrayOf(JSONObject json, String key) {
        // A missing or non-array key yields a fresh empty array, so callers can loop without a
        // null check.
        JSONArray array = json.optJSONArray(key);
        return array != null ? array : new JSONArray();
    }
}
