/*
 * When collectKeys() returns true, the walk stops at once: pass() returns false, and a child's
 * false propagates upward, cutting off the rest of the tree.
 */
package com.apptimize;

/** Walks the tree and gives each node to collectKeys(), until that reports a failure. */
abstract class ConditionVisitor extends FilterVisitor {
    ConditionVisitor() {
        super(null);
    }

    abstract boolean collectKeys(Visitable visitable);

    @Override
    boolean pass(Visitable node) {
        if (collectKeys(node)) {
            return false;
        }
        for (Visitable child : node.getChildren()) {
            if (!child.accept(this)) {
                return false;
            }
        }
        return true;
    }
}
