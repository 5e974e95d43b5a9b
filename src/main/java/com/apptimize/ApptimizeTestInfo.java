/*
 * Fixed record of one enrollment: the names and participation are read through getters, the ids
 * and dates through public final fields.
 */
package com.apptimize;

import java.util.Date;

/** What the app can learn about a test the user is enrolled in. */
public class ApptimizeTestInfo {
    private final String testName;
    private final String variantName;
    private final boolean participated;
    public final Long testId;
    public final Long variantId;
    public final Date startTime;
    public final Date lastSelected;

    /**
     * The arguments run test name, test id, variant name, variant id, then the dates and
     * participation; the two Strings, the two Longs or the two Dates still compile when swapped,
     * so callers must keep this order.
     */
    ApptimizeTestInfo(String testName, Long testId, String variantName, Long variantId, Date startTime,
                      Date lastSelected, boolean participated) {
        this.testName = testName;
        this.testId = testId;
        this.variantName = variantName;
        this.variantId = variantId;
        this.startTime = startTime;
        this.lastSelected = lastSelected;
        this.participated = participated;
    }

    public String getTestName() { return testName; }
    public String getEnrolledVariantName() { return variantName; }
    public boolean userHasParticipated() { return participated; }
}
