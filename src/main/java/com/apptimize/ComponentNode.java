/*
 * Abstract config item built from an id and a name, which a visitor can visit.
 */
package com.apptimize;

abstract class ComponentNode extends ConfigItem {
    ComponentNode(long id, String name) {
        super(id, name);
    }

    @Override
    public boolean accept(NodeVisitor visitor) {
        // The result is whatever the visitor's ComponentNode overload returns.
        return visitor.visit(this);
    }
}
