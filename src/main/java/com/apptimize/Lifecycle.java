/*
 * Passes lifecycle callbacks on to the listener registry and keeps the tag set used in evaluation.
 * The categories map is handed out as it is, not copied, so callers change it in place.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** The app's lifecycle as the experiment manager sees it: its listeners, and the tags and categories it evaluates with. */
class Lifecycle implements TagProvider {
    private final ListenerRegistry registry;
    private final Map<String, Set<String>> categories = new HashMap<>();
    /**
     * Volatile and always replaced whole, never changed in place, so a reader on any thread sees
     * either the old set or the new one.
     */
    private volatile Set<String> tags = Collections.emptySet();

    Lifecycle(ListenerRegistry registry) {
        this.registry = registry;
    }

    void addCallback(LifecycleCallback callback) {
        registry.addListener(callback);
    }

    Map<String, Set<String>> getCategories() { return categories; }

    @Override
    public Set<String> getTags() { return tags; }

    // a new configuration: its tags are the ones to evaluate with
    @Override
    public void onUpdate(ExperimentConfig config, Runnable done) {
        // Copying cuts the tie to the configuration's own collection.
        tags = Collections.unmodifiableSet(new HashSet<>(config.getTags()));
        done.run();
    }
}
