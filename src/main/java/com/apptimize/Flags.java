/*
 * Holds an event's type, name, attributes and sequence number. toJson() builds its output from the
 * separate values map, not from those fields. The static readers take keys back out of a stored
 * JSON object and throw JSONException when a key is missing or has the wrong type.
 */
package com.apptimize;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** An event as built, stored and uploaded. Also holds plain static flags that guard branches normal runs never take. */
class Flags {
    static int mode, counter;
    static final String TYPE = "type", NAME = "name", SEQUENCE = "sequence", TIMESTAMP = "timestamp", ATTRIBUTES = "attributes";

    final long sequenceNumber;
    private final int type;
    private final String name;
    private final Map<String, Object> attributes;
    private final Map<String, Object> values;

    Flags(int type, String name, Map<String, Object> attributes, long sequenceNumber, Map<String, Object> values) {
        this.type = type;
        this.name = name;
        this.attributes = attributes;
        this.sequenceNumber = sequenceNumber;
        this.values = values;
    }

    int getType() { return type; }
    String getName() { return name; }
    Map<String, Object> getAttributes() { return attributes; }

    JSONObject toJson() throws JSONException {
        // The JSON contains only what is in values. type, name, attributes and sequenceNumber
        // appear only if values holds them too.
        return new JSONObject(values);
    }

    static long readSequence(JSONObject json) throws JSONException {
        // org.json's getLong also accepts a numeric string and converts it.
        return json.getLong(SEQUENCE);
    }

    static long readTimestamp(JSONObject json) throws JSONException {
        return json.getLong(TIMESTAMP);
    }

    static Map<String, Object> readAttributes(JSONObject json) throws JSONException {
        return CommonUtils.filterByKeyType(JsonMapper.toMap(json.getJSONObject(ATTRIBUTES)), String.class);
    }
}
