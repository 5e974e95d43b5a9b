/*
 * Abstract node that adds a list of ValueRanges to the id and name kept by ElementNode; the list
 * is stored as passed, not copied.
 */
package com.apptimize;

import java.util.List;

/** A node that holds the bucket ranges it covers. */
abstract class RangeFilter extends ElementNode {
    private final List<ValueRange> ranges;

    RangeFilter(long id, String name, List<ValueRange> ranges) {
        super(id, name);
        this.ranges = ranges;
    }

    List<ValueRange> getRanges() {
        return ranges;
    }
}
