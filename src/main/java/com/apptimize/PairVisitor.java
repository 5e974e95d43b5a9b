/*
 * Fans each visited node out to two visitors, first and then second; both see every node, whatever
 * either one returns.
 */
package com.apptimize;

public class PairVisitor extends BaseVisitor {

    protected NodeVisitor first;
    protected NodeVisitor second;

    public PairVisitor(NodeVisitor first, NodeVisitor second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public void visitNode(Visitable n) {
        n.accept(first);
        n.accept(second);
    }
}
