/*
 * Holds one view's changes and its children's states by key; resolveChild picks a child's state
 * and turns its named values into the properties the tracker knows for the requested view, writing
 * them into the request's shared map.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The changes for one view and its subtree: property values by name, actions, events, a revision, and the states of
 * its children by their keys.
 */
class ViewState {
    /**
     * One shared empty state with a null revision and empty immutable collections, returned
     * whenever no child matches.
     */
    private static final ViewState EMPTY = new ViewState(null, Collections.<String, Object>emptyMap(),
            Collections.<StateAction>emptyList(), Collections.<EventTrigger>emptyList(),
            Collections.<Experiment, ViewState>emptyMap());
    private final Integer revision;
    private final Map<String, Object> values;
    private final List<StateAction> actions;
    private final List<EventTrigger> events;
    private final Map<Experiment, ViewState> children;

    ViewState(Integer revision, Map<String, Object> values, List<StateAction> actions, List<EventTrigger> events,
              Map<Experiment, ViewState> children) {
        this.revision = revision;
        this.values = values;
        this.actions = actions;
        this.events = events;
        this.children = children;
    }

    static ViewState empty() {
        return EMPTY;
    }

    boolean isEmpty() {
        // The revision is not part of this check, so a state with only a revision counts as empty.
        return values.isEmpty() && actions.isEmpty() && events.isEmpty() && children.isEmpty();
    }

    List<StateAction> getActions() {
        return actions;
    }

    List<EventTrigger> getEvents() {
        return events;
    }

    Integer getRevision() {
        return revision;
    }

    /** The child's state under the key; its values (by property) go into the request's map. */
    ViewState resolveChild(Experiment key, ViewRequest request) {
        ViewState child = EMPTY;
        for (Map.Entry<Experiment, ViewState> entry : children.entrySet()) {
            Experiment k = entry.getKey();
            // Keys are matched field by field rather than by map lookup, so a new Experiment with
            // the same type, name and index finds the entry; if several match, the last in
            // iteration order wins.
            if (k.type.equals(key.type) && k.name.equals(key.name) && k.index == key.index) {
                child = entry.getValue();
            }
        }
        // The map is cleared first so an earlier child's values never carry over; with no matching
        // child it stays empty.
        request.values.clear();
        for (Map.Entry<String, Object> entry : child.values.entrySet()) {
            PropertyBuilder<?, ?, ?> property = request.tracker.findProperty(request.view, entry.getKey());
            // Names with no property on this view are dropped: child values {a: 1, b: 2} with only
            // a known give one entry.
            if (property != null) {
                request.values.put(property, entry.getValue());
            }
        }
        return child;
    }
}
