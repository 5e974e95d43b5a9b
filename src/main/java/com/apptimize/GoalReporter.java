/*
 * Receives goal names, each mapped to the ids of the variants that track it.
 */
package com.apptimize;

import java.util.Map;
import java.util.Set;

interface GoalReporter {
    void report(Map<String, Set<Long>> goals);
}
