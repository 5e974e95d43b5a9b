/*
 * Serializes a variant together with its test id, test name and start time to JSON and back;
 * fromJson() requires variant, testId and start, and treats testName as optional.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** The state of a variant for this user: the variant, and since when the user has it. */
final class ConfigMessage {
    final TestNode metadata;
    final long startTime;

    ConfigMessage(TestNode metadata, long startTime) {
        this.metadata = metadata;
        this.startTime = startTime;
    }

    static ConfigMessage fromJson(JSONObject json, ApptimizeContext context) throws JSONException {
        return new ConfigMessage(TestNode.fromJson(json.getJSONObject("variant"), json.getLong("testId"),
                json.optString("testName", null), context), json.getLong("start"));
    }

    JSONObject toJson() throws JSONException {
        // testId and testName are written from the variant itself, under the same keys that
        // fromJson() reads.
        return new JSONObject().put("variant", metadata.toJson()).put("testId", metadata.testId)
                .put("testName", metadata.testName).put("start", startTime);
    }
}
