/*
 * Hands each node to the callback, then recurses into all of its children; pass() always returns
 * true, so no subtree is pruned.
 */
package com.apptimize;

/** Walks the whole tree with a callback. */
final class CollectingVisitor extends FilterVisitor {
    CollectingVisitor(NodeVisitor callback) {
        super(callback);
    }

    @Override
    boolean pass(Visitable node) {
        super.pass(node);
        for (Visitable child : node.getChildren()) {
            child.accept(this);
        }
        return true;
    }
}
