/*
 * Pairs a Date with a string; the fields are final, but getTimestamp() returns the same Date
 * object, so callers must not modify it.
 */
package com.apptimize;

import java.util.Date;

/** A cached configuration file's text and the time it was written. */
class CacheEntry {
    private final Date timestamp;
    private final String value;

    CacheEntry(Date timestamp, String value) {
        this.timestamp = timestamp;
        this.value = value;
    }

    Date getTimestamp() {
        return timestamp;
    }

    String getValue() {
        return value;
    }
}
