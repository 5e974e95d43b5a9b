/*
 * Visits nodes, acts only on TestNode variants, and fills maps, a set and a list that the caller
 * owns. For each variant it keeps the known ConfigMessage state, or records a new one stamped with
 * the task runner's timestamp, and marks the variant as assigned. Each child that passes
 * configFilter is then handled: a PairNode sets its variable and records the variant id under the
 * variable's name, and an ActionConfig that also passes actionFilter adds its action.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** Keeps the state of each picked variant (the known one, or a new one), its variable values and its actions. */
final class PersistentStateProcessor extends BaseVisitor {
    private final Map<Long, ConfigMessage> knownStates;
    private final Map<Long, ConfigMessage> states;
    private final Set<Long> assigned;
    private final Map<String, Variable> variables;
    private final Map<String, Long> counters;
    private final List<Action> actions;
    private final ApptimizeContext config;
    /**
     * Both filters are assigned from outside after construction and are read for every child of
     * every variant.
     */
    ActionFilter actionFilter;
    ConfigFilter configFilter;

    PersistentStateProcessor(Map<Long, ConfigMessage> knownStates, Map<Long, ConfigMessage> states, Set<Long> assigned,
                             Map<String, Variable> variables, Map<String, Long> counters, List<Action> actions,
                             ApptimizeContext config) {
        this.knownStates = knownStates;
        this.states = states;
        this.assigned = assigned;
        this.variables = variables;
        this.counters = counters;
        this.actions = actions;
        this.config = config;
    }

    @Override
    public void visitNode(Visitable node) {
        if (!(node instanceof TestNode)) {
            return;
        }
        TestNode variant = (TestNode) node;
        ConfigMessage state = knownStates.get(variant.id);
        states.put(variant.id, state != null ? state : new ConfigMessage(variant, config.getTaskRunner().getTimestamp()));
        assigned.add(variant.id);
        for (Visitable child : variant.getChildren()) {
            if (!child.accept(configFilter)) {
                continue;
            }
            if (child instanceof PairNode) {
                PairNode pair = (PairNode) child;
                // A later variant that sets the same variable replaces the earlier value and id.
                variables.put(pair.name, new Variable(pair.name, pair.value.value));
                counters.put(pair.name, variant.id);
            } else if (child instanceof ActionConfig && child.accept(actionFilter)) {
                actions.add(((ActionConfig) child).action);
            }
        }
    }
}
