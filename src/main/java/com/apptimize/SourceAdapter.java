/*
 * Clears the metadata source by reporting an empty map, then runs done at once, so the update
 * never waits on this listener.
 */
package com.apptimize;

import java.util.Collections;

/** Before a new configuration is applied: the goals the metadata source holds belong to the old one. */
class SourceAdapter implements UpdateListener {
    private final MetadataSource source;

    SourceAdapter(MetadataSource source) {
        this.source = source;
    }

    @Override
    public void onUpdate(ExperimentConfig config, Runnable done) {
        source.report(Collections.<String, java.util.Set<Long>>emptyMap());
        done.run();
    }
}
