/*
 * Base for element configuration items; accept dispatches to the visitor's ElementNode overload
 * and returns its boolean.
 */
package com.apptimize;

abstract class ElementNode extends ConfigItem {
    ElementNode(long id, String name) {
        super(id, name);
    }

    @Override
    public boolean accept(NodeVisitor visitor) {
        return visitor.visit(this);
    }
}
