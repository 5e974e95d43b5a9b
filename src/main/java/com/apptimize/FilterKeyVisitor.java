/*
 * Fills filterKeys from two checks on each node: event names that contextFilter accepts and goals
 * of variants that experimentFilter accepts. Both filters are read from fields on every visit, so
 * they are assigned before the walk.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

/** Collects the names of the events and goals that the configuration may track for this user. */
final class FilterKeyVisitor extends BaseVisitor {
    ExperimentFilter experimentFilter;
    ContextFilter contextFilter;
    /**
     * A set, so a name found in several nodes is kept once.
     */
    final Set<String> filterKeys = new HashSet<>();

    @Override
    public void visitNode(Visitable node) {
        if (node instanceof EventConfig && node.accept(contextFilter)) {
            filterKeys.add(((EventConfig) node).name);
        }
        if (node instanceof TestNode && node.accept(experimentFilter)) {
            filterKeys.addAll(((TestNode) node).goals);
        }
    }
}
