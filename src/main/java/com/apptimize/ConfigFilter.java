/*
 * The three filter fields must be set before pass() runs; && short-circuits, so a node that the
 * context filter rejects never reaches the other two.
 */
package com.apptimize;

/** Passes the nodes that the context, experiment and selection filters all pass. */
final class ConfigFilter extends FilterVisitor {
    FilteringProcessor filteringProcessor;
    ContextFilter contextFilter;
    ExperimentFilter experimentFilter;

    ConfigFilter() {
        super(null);
    }

    @Override
    boolean pass(Visitable node) {
        return node.accept(contextFilter) && node.accept(experimentFilter) && node.accept(filteringProcessor);
    }
}
