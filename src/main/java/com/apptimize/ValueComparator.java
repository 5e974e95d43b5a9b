/*
 * Checks another value map against this one key by key, using ComparisonOptions to judge each
 * pair, and counts how many of this map's keys agree; areEqual is a separate deep-equality test.
 */
package com.apptimize;

import java.util.Map;

/** Compares a map of values with another. */
final class ValueComparator {
    private final Map<String, Object> values;

    ValueComparator(Map<String, Object> values) {
        this.values = values;
    }

    // how many of these values the other holds alike, or -1 when it holds one otherwise
    int compare(ValueComparator other, ComparisonOptions options) {
        int matched = 0;
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            // A key that this map has and the other lacks is judged against null.
            if (!options.matches(entry.getValue(), other.values.get(entry.getKey()))) {
                return -1;
            }
            matched++;
        }
        return matched;
    }

    static boolean areEqual(Object a, Object b) {
        return DeepEquals.deepEquals(a, b);
    }
}
