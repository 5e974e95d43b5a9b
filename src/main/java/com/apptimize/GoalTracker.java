/*
 * Accumulates goal names mapped to sets of variant ids. getResults() returns the live map, not a
 * copy, so later track() calls show through it.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** The goals to track, each with the variants that track it. */
final class GoalTracker {
    private final Map<String, Set<Long>> goals = new HashMap<>();

    static GoalTracker create() {
        return new GoalTracker();
    }

    void track(String goal, long variantId) {
        // A repeated pair of goal and id is stored once, since the ids are kept in a set.
        goals.computeIfAbsent(goal, k -> new HashSet<>()).add(variantId);
    }

    Map<String, Set<Long>> getResults() {
        return goals;
    }
}
