/*
 * Always passes 0 as its id, keeps its converted value, and sends visitors to their PairNode
 * overload.
 */
package com.apptimize;

/** A variable's value in a variant. */
final class PairNode extends ConfigItem {
    final ConvertedValue value;

    PairNode(String name, ConvertedValue value) {
        super(0, name);
        this.value = value;
    }

    @Override
    public boolean accept(NodeVisitor visitor) {
        return visitor.visit(this);
    }
}
