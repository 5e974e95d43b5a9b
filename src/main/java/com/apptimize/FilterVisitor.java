/*
 * A NodeVisitor base that routes every node kind through a single pass() decision. A subclass
 * changes filtering for all kinds by overriding that one method. By default a node passes when the
 * wrapped match visitor accepts it, or always when there is no match visitor.
 */
package com.apptimize;

/** Passes a node on to its match visitor; subclasses decide in pass() which nodes go through. */
class FilterVisitor implements NodeVisitor {
    private final NodeVisitor matchVisitor;

    FilterVisitor(NodeVisitor matchVisitor) {
        this.matchVisitor = matchVisitor;
    }

    boolean pass(Visitable node) {
        // With a null match visitor every node passes. Subclasses that give super a null override
        // pass() instead.
        return matchVisitor == null || node.accept(matchVisitor);
    }

    @Override
    public boolean visit(ComponentNode node) {
        // Each visit overload only forwards. The overloads exist so that accept() can dispatch on
        // the node's type.
        return pass(node);
    }

    @Override
    public boolean visit(ElementNode node) {
        return pass(node);
    }

    @Override
    public boolean visit(SelectorNode node) {
        return pass(node);
    }

    @Override
    public boolean visit(DatastoreNode node) {
        return pass(node);
    }

    @Override
    public boolean visit(WildcardNode node) {
        return pass(node);
    }

    @Override
    public boolean visit(PropertiesNode node) {
        return pass(node);
    }

    @Override
    public boolean visit(GlobalRuleNode node) {
        return pass(node);
    }

    @Override
    public boolean visit(PairNode node) {
        return pass(node);
    }

    @Override
    public boolean visit(ExperimentConfig node) {
        return pass(node);
    }
}
