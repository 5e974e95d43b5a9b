/*
 * A selection processor whose walks() answers true for every node, so the visitor sees the whole
 * configuration tree.
 */
package com.apptimize;

/** Walks the whole configuration and hands the nodes that the filters pass to the key visitor. */
final class FilterKeyCollector extends SimpleSelectionProcessor {
    FilterKeyCollector(FilterKeyVisitor visitor) {
        super(visitor);
    }

    @Override
    boolean walks(Visitable node) {
        return true;
    }
}
