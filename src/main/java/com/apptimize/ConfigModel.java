/*
 * Holds a configuration's experiment list and its URL templates by key; both are stored and
 * returned as given, without copying, so changes made by a caller show through.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

/** The metadata that goes with a configuration: its experiments and its URL templates by key. */
final class ConfigModel {
    private final List<Experiment> experiments;
    private final Map<String, String> urlTemplates;

    ConfigModel(List<Experiment> experiments, Map<String, String> urlTemplates) {
        this.experiments = experiments;
        this.urlTemplates = urlTemplates;
    }

    List<Experiment> getExperiments() {
        return experiments;
    }

    Map<String, String> getUrlTemplates() {
        return urlTemplates;
    }
}
