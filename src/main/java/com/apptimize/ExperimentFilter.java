/*
 * Pins test nodes to a set of variant ids. An empty set pins nothing, so every node passes.
 */
package com.apptimize;

import java.util.Set;

/** When the user is enrolled in given variants, passes only those variants. */
final class ExperimentFilter extends FilterVisitor {
    private final Set<Long> ids;

    ExperimentFilter(Set<Long> ids) {
        super(null);
        this.ids = ids;
    }

    boolean isPinning() {
        return !ids.isEmpty();
    }

    @Override
    boolean pass(Visitable node) {
        // Nodes that are not TestNode always pass. Only test node ids are checked against the set,
        // and only while pinning.
        return !isPinning() || !(node instanceof TestNode) || ids.contains(((TestNode) node).id);
    }
}
