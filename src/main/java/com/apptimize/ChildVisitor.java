/*
 * Hands the wrapped visitor to each child of a node in order, stopping after the first child when
 * RuntimeFlags.flag is set.
 */
package com.apptimize;

public class ChildVisitor extends BaseVisitor {

    private final NodeVisitor visitor;

    public ChildVisitor(NodeVisitor visitor) {
        this.visitor = visitor;
    }

    @Override
    public void visitNode(Visitable n) {
        int flag = RuntimeFlags.flag ? 1 : 0;
        for (Visitable c : n.getChildren()) {
            c.accept(visitor);
            if (flag != 0) {
                break;
            }
        }
    }
}
