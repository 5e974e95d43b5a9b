/*
 * Searches the configuration for the test node with a given id and stores it in the shared result.
 * The matching node is rejected by returning false, and every other node passes.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class FindByIdCallback extends FilterVisitor {
    private final long id;
    private final AtomicReference<TestNode> result;

    FindByIdCallback(ExperimentConfig config, long id, AtomicReference<TestNode> result) {
        super(null);
        this.id = id;
        this.result = result;
    }

    @Override
    boolean pass(Visitable node) {
        // If several nodes share the id, the last one visited is the one left in result.
        if (node instanceof TestNode && ((TestNode) node).id == id) {
            result.set((TestNode) node);
            return false;
        }
        return true;
    }
}
