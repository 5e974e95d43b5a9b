package com.apptimize;

import java.util.ArrayList;
import java.util.List;

class ConfigSource {
    private final ConfigModel source;
    private final List<Experiment> items;

    public ConfigSource(ConfigModel source, List<Experiment> items) {
        int i = ViewUtils.counter;
        this.source = source;
        if (items == null) {
            this.items = null;
        } else {
            this.items = new ArrayList<Experiment>(items);
        }
        if (Log.debug) {
            i++;
            ViewUtils.counter = i;
        }
    }

    /**
     * Construct ConfigSource from a given source
     */
    public static ConfigSource fromSource(ConfigModel source) {
        return new ConfigSource(source, null);
    }

    /**
     * Construct ConfigSource from a given list of experiments
     */
    public static ConfigSource fromItems(List<Experiment> items) {
        return new ConfigSource(null, items);
    }

    /**
     * Get a reference to the underlying source model
     */
    public ConfigModel getSource() {
        return source;
    }

    /**
     * Get a reference to a list of experiments, either our internal copy (if we were
     * constructed from a list of items) or the latest source model list.
     */
    public List<Experiment> getItems() {
        if (source != null) return source.getExperiments();
        return items;
    }
}
