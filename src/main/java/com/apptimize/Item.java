/*
 * fromJson keeps the array it is given, and toJson returns that same object, so a change made
 * through either shows in both.
 */
package com.apptimize;

import org.json.JSONArray;

/** One entry of an ItemList, kept as the values of its JSON array. */
class Item {
    private final JSONArray values;

    private Item(JSONArray values) {
        this.values = values;
    }

    static Item fromJson(JSONArray input) {
        return new Item(input);
    }

    JSONArray toJson() {
        return values;
    }
}
