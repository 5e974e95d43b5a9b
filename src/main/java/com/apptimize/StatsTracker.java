/*
 * Accumulates metric values and enrolled test ids between uploads, and holds the latest
 * ConfigSnapshot. Every method locks the instance. After shutdown the counting calls do nothing,
 * while restore and markUploaded still work.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Counts the app's metrics and the tests it enrolled in since the last upload, and keeps the device's state of the tests. */
class StatsTracker {
    private final Map<String, Double> values = new HashMap<>();
    private final Set<Long> enrolled = new HashSet<>();
    private ConfigSnapshot snapshot = new ConfigSnapshot();
    private long startTime = System.currentTimeMillis();
    private boolean stopped;

    synchronized ConfigSnapshot getSnapshot() { return snapshot; }

    synchronized long getStartTime() { return startTime; }

    synchronized void enroll(long testId) {
        if (!stopped) enrolled.add(testId);
    }

    synchronized void setValue(String name, double value) {
        if (!stopped) values.put(name, value);
    }

    synchronized void increment(String name, double by) {
        // merge stores by for a new name and adds it otherwise: setting 2.0 and then incrementing
        // by 3.0 leaves 5.0.
        if (!stopped) values.merge(name, by, Double::sum);
    }

    synchronized void restore(Map<Long, ConfigMessage> states, long time) {
        // Only the states and the time change; the list is carried over from the current snapshot.
        snapshot = new ConfigSnapshot(states, snapshot.getList(), time);
    }

    // the upload took what was counted up to the snapshot it carried
    synchronized void markUploaded(ConfigSnapshot uploaded) {
        values.clear();
        enrolled.clear();
        // The next counting window never starts before the uploaded snapshot's time: with now at
        // 1000 and a timestamp of 1500, the start becomes 1500.
        startTime = Math.max(System.currentTimeMillis(), uploaded.getTimestamp());
    }

    synchronized JSONObject toJson() throws JSONException {
        return new JSONObject().put("values", new JSONObject(values)).put("enrolled", new JSONArray(enrolled)).put("start", startTime);
    }

    synchronized void shutdown() {
        stopped = true;
    }
}
