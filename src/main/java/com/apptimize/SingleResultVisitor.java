/*
 * Walks the tree in pre-order and stops at the first false: a false from any child is returned up
 * through every parent, which ends the whole walk.
 */
package com.apptimize;

/** Walks the tree with a callback until the callback stops it. */
class SingleResultVisitor extends FilterVisitor {
    SingleResultVisitor(NodeVisitor callback) {
        super(callback);
    }

    @Override
    boolean pass(Visitable node) {
        if (!super.pass(node)) {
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
