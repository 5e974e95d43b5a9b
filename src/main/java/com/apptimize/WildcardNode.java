/*
 * A ConfigItem whose accept passes itself to visitor.visit and returns the visitor's answer, so
 * the NodeVisitor overload that best fits WildcardNode handles it.
 */
package com.apptimize;

abstract class WildcardNode extends ConfigItem {
    WildcardNode(long id, String name) {
        super(id, name);
    }

    @Override
    public boolean accept(NodeVisitor visitor) {
        return visitor.visit(this);
    }
}
