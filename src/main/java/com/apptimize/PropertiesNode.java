/*
 * Base for the node kinds that send visitors to their PropertiesNode overload.
 */
package com.apptimize;

abstract class PropertiesNode extends ConfigItem {
    PropertiesNode(long id, String name) {
        super(id, name);
    }

    @Override
    public boolean accept(NodeVisitor visitor) {
        return visitor.visit(this);
    }
}
