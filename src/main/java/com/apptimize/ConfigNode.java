/*
 * Contract for a configuration: its JSON form, an int priority, a list of tags and all of its
 * items.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

abstract class ConfigNode {
    public abstract JSONObject toJson() throws JSONException;

    public abstract int getPriority();

    public abstract List<String> getTags();

    public abstract List<ConfigItem> getAllItems();
}
