/*
 * Bundles the tracker, the view and a mutable property-to-value map for ViewState.resolveChild,
 * which clears that map and refills it with the chosen child's values.
 */
package com.apptimize;

import android.view.View;

import java.util.Map;

/** What a state needs to give one view its values: the known properties, the view, and its handler's map of values. */
class ViewRequest {
    final ViewTracker tracker;
    final View view;
    final Map<PropertyBuilder<?, ?, ?>, Object> values;

    ViewRequest(ViewTracker tracker, View view, Map<PropertyBuilder<?, ?, ?>, Object> values) {
        this.tracker = tracker;
        this.view = view;
        this.values = values;
    }
}
