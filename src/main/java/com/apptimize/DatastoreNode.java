/*
 * A config item whose accept() passes itself to visit(), statically typed as DatastoreNode.
 */
package com.apptimize;

abstract class DatastoreNode extends ConfigItem {
    DatastoreNode(long id, String name) {
        super(id, name);
    }

    @Override
    public boolean accept(NodeVisitor visitor) {
        return visitor.visit(this);
    }
}
