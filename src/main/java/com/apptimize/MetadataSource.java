/*
 * Holds the metadata model given at construction and keeps each reported goals map by reference,
 * replacing the one before.
 */
package com.apptimize;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/** The metadata that configurations are evaluated with, and the goals of the tests that the last evaluation picked. */
class MetadataSource implements GoalReporter {
    private final ConfigModel metadata;
    /**
     * Volatile so that a map reported on one thread is seen on others; it starts empty, not null.
     */
    private volatile Map<String, Set<Long>> goals = Collections.emptyMap();

    MetadataSource(ConfigModel metadata) {
        this.metadata = metadata;
    }

    ConfigModel getMetadata() { return metadata; }

    @Override
    public void report(Map<String, Set<Long>> goals) {
        this.goals = goals;
    }
}
