/*
 * Accumulates one event's fields through chained setters and the put map. build then folds
 * everything into one map with the fixed fields and wraps it in a Flags. The self-type B lets
 * subclass setters chain without casts.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/** Builds one event: its type, name, attributes, sequence, times, identity and what its kind adds. */
class EventBuilder<B extends EventBuilder<B, E>, E extends Flags> {
    private final int type;
    private String name = "";
    private Map<String, Object> attributes = new HashMap<>();
    private final Map<String, Object> values = new HashMap<>();
    private long sequence, timestamp, requestedTimestamp, uptime, clockOffset;
    private Object identity;

    EventBuilder(int type) {
        this.type = type;
    }

    /**
     * The unchecked cast holds only when each subclass declares itself as B.
     */
    @SuppressWarnings("unchecked")
    B put(String key, Object value) {
        values.put(key, value);
        return (B) this;
    }

    B name(String name) {
        this.name = name;
        return put(Flags.NAME, name);
    }

    B attributes(Map<String, Object> attributes) {
        // The given map is copied, so later changes by the caller do not reach the event;
        // getAttributes and build both see the copy.
        this.attributes = new HashMap<>(attributes);
        return put(Flags.ATTRIBUTES, this.attributes);
    }

    Map<String, Object> getAttributes() { return attributes; }
    long getTimestamp() { return timestamp; }
    long getUptime() { return uptime; }
    void setSequence(long sequence) { this.sequence = sequence; }
    void setTimestamp(long timestamp) { this.timestamp = timestamp; }
    void setRequestedTimestamp(long requestedTimestamp) { this.requestedTimestamp = requestedTimestamp; }
    void setUptime(long uptime) { this.uptime = uptime; }
    void setClockOffset(long clockOffset) { this.clockOffset = clockOffset; }
    void setIdentity(Object identity) { this.identity = identity; }

    Flags build() {
        // The fixed fields are put after the extra values, so a put under the same key as type,
        // name, attributes, sequence or timestamp is overwritten here.
        Map<String, Object> json = new HashMap<>(values);
        json.put(Flags.TYPE, type);
        json.put(Flags.NAME, name);
        json.put(Flags.ATTRIBUTES, attributes);
        json.put(Flags.SEQUENCE, sequence);
        json.put(Flags.TIMESTAMP, timestamp);
        json.put("requested_timestamp", requestedTimestamp);
        json.put("uptime", uptime);
        json.put("clock_offset", clockOffset);
        json.put("identity", identity);
        return new Flags(type, name, attributes, sequence, json);
    }
}
