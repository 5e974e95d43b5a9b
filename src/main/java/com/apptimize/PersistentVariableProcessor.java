/*
 * Visits nodes and skips any that contextFilter rejects. A VariableConfig stores its value, passed
 * through variableConverter, under its name, with its id in counters. An ActionConfig adds its
 * action.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

/** Keeps the default values of the variables and the actions outside the tests. */
final class PersistentVariableProcessor extends BaseVisitor {
    private final Map<String, Variable> variables;
    private final Map<String, Long> counters;
    private final List<Action> actions;
    /**
     * The converter and the filter are assigned after construction; both are read on every visit.
     */
    TypeConverter<ConvertedValue, ConvertedValue> variableConverter;
    ContextFilter contextFilter;

    PersistentVariableProcessor(Map<String, Variable> variables, Map<String, Long> counters, List<Action> actions,
                                ApptimizeContext config) {
        this.variables = variables;
        this.counters = counters;
        this.actions = actions;
    }

    @Override
    public void visitNode(Visitable node) {
        if (!node.accept(contextFilter)) {
            return;
        }
        if (node instanceof VariableConfig) {
            VariableConfig variable = (VariableConfig) node;
            // A repeated name keeps the value and id of the last node visited.
            variables.put(variable.name, new Variable(variable.name, variableConverter.apply(variable.value).value));
            counters.put(variable.name, variable.id);
        } else if (node instanceof ActionConfig) {
            actions.add(((ActionConfig) node).action);
        }
    }
}
