/*
 * Lets every node through except RangeFilter nodes, which pass only when selectionProcessor
 * reports them selected.
 */
package com.apptimize;

/** Passes of the variants only those that the selection picked. */
final class FilteringProcessor extends FilterVisitor {
    /**
     * Must be assigned before any RangeFilter is visited, because pass() reads it directly.
     */
    SelectionProcessor selectionProcessor;

    FilteringProcessor() {
        super(null);
    }

    @Override
    boolean pass(Visitable node) {
        return !(node instanceof RangeFilter) || selectionProcessor.isSelected((RangeFilter) node);
    }
}
