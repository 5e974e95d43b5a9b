/*
 * Holds an integer lower and upper bound exactly as given; nothing orders or checks them.
 */
package com.apptimize;

final class ValueRange {
    private final int lower;
    private final int upper;

    ValueRange(int lower, int upper) {
        this.lower = lower;
        this.upper = upper;
    }

    int getLower() {
        return lower;
    }

    int getUpper() {
        return upper;
    }
}
