/*
 * Parses one variant of a test from JSON and keeps the source object. Bucket ranges are read as
 * [low, high] pairs. The children list holds, in order, a pair node for each value, then the
 * actions, then the nested tests, and tree walks visit them in that order. Goals are kept apart as
 * plain names.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A variant of a test: the buckets it takes, its variable values, actions, goals and nested tests. */
final class TestNode extends RangeFilter {
    private final JSONObject json;
    final long testId;
    final String testName;
    final List<String> goals;
    private final List<Visitable> children;

    private TestNode(JSONObject json, long testId, String testName, List<ValueRange> ranges, List<String> goals,
                     List<Visitable> children) throws JSONException {
        // The id is required, so a missing id throws; the name is optional and is null when
        // absent.
        super(json.getLong("id"), json.optString("name", null), ranges);
        this.json = json;
        this.testId = testId;
        this.testName = testName;
        this.goals = Collections.unmodifiableList(goals);
        this.children = Collections.unmodifiableList(children);
    }

    static TestNode fromJson(JSONObject json, long testId, String testName, ApptimizeContext context) throws JSONException {
        List<ValueRange> ranges = new ArrayList<>();
        JSONArray array = arrayOf(json, "ranges");
        for (int i = 0; i < array.length(); i++) {
            // Each range entry is a two-element array: [0, 49] becomes a range from 0 to 49.
            ranges.add(new ValueRange(array.getJSONArray(i).getInt(0), array.getJSONArray(i).getInt(1)));
        }
        List<Visitable> children = new ArrayList<>();
        JSONObject values = json.optJSONObject("values");
        // A missing values object yields no pair nodes instead of failing.
        Iterator<String> names = values != null ? values.keys() : Collections.<String>emptyIterator();
        while (names.hasNext()) {
            String name = names.next();
            children.add(new PairNode(name, new ConvertedValue(values.get(name))));
        }
        array = arrayOf(json, "actions");
        for (int i = 0; i < array.length(); i++) {
            children.add(ActionConfig.fromJson(array.getJSONObject(i), context));
        }
        array = arrayOf(json, "tests");
        for (int i = 0; i < array.length(); i++) {
            children.add(ComponentConfig.fromJson(array.getJSONObject(i), context));
        }
        List<String> goals = new ArrayList<>();
        array = arrayOf(json, "goals");
        for (int i = 0; i < array.length(); i++) {
            goals.add(array.getString(i));
        }
        return new TestNode(json, testId, testName, ranges, goals, children);
    }

    JSONObject toJson() {
        // Returns the parsed object itself, so changes made through it show up in getStartTime.
        return json;
    }

    String getTestName() { return testName; }
    long getTestId() { return testId; }
    String getVariantName() { return name; }
    long getVariantId() { return id; }
    /**
     * Null when the key is absent; a value that is present but not numeric gives 0 through
     * optLong.
     */
    Long getStartTime() { return json.has("startTime") ? Long.valueOf(json.optLong("startTime")) : null; }

    @Override
    public List<Visitable> getChildren() {
        return children;
    }
}
