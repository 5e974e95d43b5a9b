/*
 * Holds references to the results of one processing pass: the record, two variable maps, a map of
 * longs, experiment ids, event names and actions. Nothing is copied, so callers share the maps and
 * lists given to the constructor.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** What the last processing of a configuration gave. */
final class ResultSnapshot {
    private final ConfigRecord record;
    private final Map<String, Variable> variables;
    private final Map<String, Variable> simpleVariables;
    private final Map<String, Long> counters;
    private final Set<Long> experimentIds;
    private final Set<String> eventNames;
    private final List<Action> actions;

    ResultSnapshot(ConfigRecord record, Map<String, Variable> variables, Map<String, Variable> simpleVariables,
                   Map<String, Long> counters, Set<Long> experimentIds, Set<String> eventNames, List<Action> actions) {
        this.record = record;
        this.variables = variables;
        this.simpleVariables = simpleVariables;
        this.counters = counters;
        this.experimentIds = experimentIds;
        this.eventNames = eventNames;
        this.actions = actions;
    }

    Set<Long> getExperimentIds() {
        return experimentIds;
    }

    Set<String> getEventNames() {
        return eventNames;
    }

    /**
     * These getters return fields under other names: getValues gives variables, getOverrides gives
     * simpleVariables, getTestIds gives counters and getSummaries gives actions.
     */
    ConfigRecord getRecord() { return record; }
    Map<String, Variable> getValues() { return variables; }
    Map<String, Variable> getOverrides() { return simpleVariables; }
    /**
     * Sampler.update treats the values of this map as the ids of the tests still running.
     */
    Map<String, Long> getTestIds() { return counters; }
    List<Action> getSummaries() { return actions; }
}
