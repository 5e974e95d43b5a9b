/*
 * For each test node it visits, passes those of the test's selector children that get through both
 * the context and the experiment filters on to one target visitor; other node kinds are ignored.
 */
package com.apptimize;

/** Hands the nested tests of each picked variant to the given visitor, or back to the selection. */
final class VariationConfigProcessor extends BaseVisitor {
    private final NodeVisitor nested;
    /**
     * The three filters are assigned after construction and must be set before visitNode runs;
     * configFilter is read only when nested is null.
     */
    ContextFilter contextFilter;
    ExperimentFilter experimentFilter;
    ConfigFilter configFilter;

    VariationConfigProcessor(NodeVisitor nested) {
        this.nested = nested;
    }

    @Override
    public void visitNode(Visitable node) {
        if (!(node instanceof TestNode)) {
            return;
        }
        NodeVisitor target = nested != null ? nested : configFilter.filteringProcessor.selectionProcessor;
        for (Visitable child : node.getChildren()) {
            if (child instanceof SelectorNode && child.accept(contextFilter) && child.accept(experimentFilter)) {
                child.accept(target);
            }
        }
    }
}
