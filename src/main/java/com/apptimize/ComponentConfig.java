/*
 * Parses one test from JSON into its conditions and a list of TestNode variants, and keeps the
 * original JSON so that toJson() returns it exactly as received. As a ConditionGroup, its
 * conditions are checked by ContextFilter; as a visitable node, its variants are its children.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A test of the configuration: its conditions and its variants. */
final class ComponentConfig extends SelectorNode implements ConditionGroup {
    private final JSONObject json;
    private final List<Condition> conditions;
    private final List<Visitable> variants;

    private ComponentConfig(JSONObject json, long id, String name, List<Condition> conditions, List<Visitable> variants) {
        super(id, name);
        this.json = json;
        this.conditions = conditions;
        this.variants = variants;
    }

    static ComponentConfig fromJson(JSONObject json, ApptimizeContext context) throws JSONException {
        long id = json.getLong("id");
        String name = json.optString("name", null);
        List<Visitable> variants = new ArrayList<>();
        // A missing variants array yields an empty list instead of an error, and each variant is
        // given the test's id and name.
        JSONArray array = arrayOf(json, "variants");
        for (int i = 0; i < array.length(); i++) {
            variants.add(TestNode.fromJson(array.getJSONObject(i), id, name, context));
        }
        return new ComponentConfig(json, id, name, TargetingConfig.parse(arrayOf(json, "conditions"), context), variants);
    }

    JSONObject toJson() {
        return json;
    }

    @Override
    public List<Condition> getConditions() {
        return conditions;
    }

    @Override
    public List<Visitable> getChildren() {
        return variants;
    }
}
