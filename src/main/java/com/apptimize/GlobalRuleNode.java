/*
 * An abstract config item whose accept() dispatches to the visitor's GlobalRuleNode overload and
 * returns its verdict.
 */
package com.apptimize;

abstract class GlobalRuleNode extends ConfigItem {
    GlobalRuleNode(long id, String name) {
        super(id, name);
    }

    @Override
    public boolean accept(NodeVisitor visitor) {
        return visitor.visit(this);
    }
}
