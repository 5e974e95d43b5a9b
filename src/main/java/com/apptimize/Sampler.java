/*
 * Every method locks the sampler, so the map of test id to first-run time is only touched under
 * that lock.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/** Keeps when each test was first run for the user: the first run of a test is the one that is reported. */
class Sampler {
    private final Map<Long, Long> sampleTimes = new HashMap<>();

    /**
     * putIfAbsent returns null only when no time was stored, so this is true only on a test's
     * first call, and the first time is kept.
     */
    synchronized boolean isSelected(long testId) {
        return sampleTimes.putIfAbsent(testId, System.currentTimeMillis()) == null;
    }

    synchronized boolean hasParticipated(Long testId) {
        return sampleTimes.containsKey(testId);
    }

    synchronized Map<Long, Long> getSampleTimes() {
        // A copy taken under the lock, which callers can read without holding it.
        return new HashMap<>(sampleTimes);
    }

    // forget the tests that the new state no longer runs
    synchronized void update(ResultSnapshot state) {
        // Keeps only the keys that appear among the map's values. For example, times for 1, 2 and
        // 3 with values 2, 3 and 4 keep 2 and 3.
        sampleTimes.keySet().retainAll(state.getTestIds().values());
    }
}
