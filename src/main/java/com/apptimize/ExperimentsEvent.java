/*
 * Builds an event through EventBuilder that carries one "experiments" entry holding the formatted
 * list. The constructor is private, so create() is the only way to get one.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONException;

/** A batch of experiment path steps seen by the app. */
final class ExperimentsEvent extends EventBuilder<ExperimentsEvent, Flags> {
    private ExperimentsEvent() { super(14); }

    static ExperimentsEvent create() { return new ExperimentsEvent(); }

    ExperimentsEvent experiments(List<Experiment> experiments) {
        try {
            return put("experiments", Experiment.format(experiments));
        } catch (JSONException e) {
            // A formatting failure is rethrown unchecked, so callers of experiments() never handle
            // JSONException.
            throw new IllegalArgumentException(e);
        }
    }
}
