/*
 * Stores one received configuration with its session key, two id strings, a timestamp and a set of
 * restored ids, and round-trips it through JSON. withEnrolledIds() and withUserId() return new
 * records with one field replaced. A null config is left out of the JSON and read back as null.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A configuration as received: for which session, user id and reason, when, and with which restored enrolments. */
final class ConfigRecord {
    private final String sessionId;
    private final String id;
    private final String altId;
    private final long timestamp;
    private final ExperimentConfig config;
    private final Set<Long> restoredIds;

    ConfigRecord(String sessionId, String id, String altId, long timestamp, ExperimentConfig config, Set<Long> restoredIds) {
        this.sessionId = sessionId;
        this.id = id;
        this.altId = altId;
        this.timestamp = timestamp;
        this.config = config;
        this.restoredIds = restoredIds;
    }

    ExperimentConfig getConfig() {
        return config;
    }

    String getId() {
        return id;
    }

    String getAltId() {
        return altId;
    }

    /**
     * The key is the session id, not either of the two id strings.
     */
    String getKey() {
        return sessionId;
    }

    Set<Long> getEnrolledIds() { return restoredIds; }

    ConfigRecord withEnrolledIds(Set<Long> ids) {
        // The id set is copied here, so later changes to the caller's set do not reach the new
        // record.
        return new ConfigRecord(sessionId, id, altId, timestamp, config, new HashSet<>(ids));
    }

    ConfigRecord withUserId(Long userId) {
        // A null user id clears the id; otherwise the Long is stored as its decimal string, so 42L
        // becomes "42".
        return new ConfigRecord(sessionId, userId == null ? null : userId.toString(), altId, timestamp, config, restoredIds);
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject().put("session", sessionId).put("id", id).put("altId", altId)
                .put("time", timestamp).put("restored", new JSONArray(restoredIds));
        return config != null ? json.put("config", config.toJson()) : json;
    }

    static ConfigRecord fromJson(JSONObject json, ApptimizeContext context) throws JSONException, ConditionException {
        Set<Long> restoredIds = new HashSet<>();
        // restored and time are required and throw JSONException when absent; session, id and
        // altId fall back to null.
        JSONArray array = json.getJSONArray("restored");
        for (int i = 0; i < array.length(); i++) {
            restoredIds.add(array.getLong(i));
        }
        JSONObject config = json.optJSONObject("config");
        return new ConfigRecord(json.optString("session", null), json.optString("id", null), json.optString("altId", null),
                json.getLong("time"), config != null ? ExperimentConfig.fromJson(config, context) : null, restoredIds);
    }
}
