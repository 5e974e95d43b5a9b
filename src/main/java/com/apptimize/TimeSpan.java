/*
 * Mutable holder for a start, end and duration; the constructor takes end before duration, which
 * differs from the field order.
 */
package com.apptimize;

class TimeSpan {
    public long start;
    public long duration;
    public long end;
    final Timekeeper outer;

    TimeSpan(Timekeeper outer, long start, long end, long duration) {
        this.outer = outer;
        this.start = start;
        this.end = end;
        this.duration = duration;
    }
}
