/*
 * Visitor base that routes every node type to a single visitNode hook and answers true for each,
 * so a subclass only has to write visitNode to treat all node kinds the same way. ChildVisitor and
 * PairVisitor build on it, one to walk a node's children and the other to fan a node out to two
 * visitors.
 */
package com.apptimize;

public abstract class BaseVisitor implements NodeVisitor {

    public static int flag = 0;

    /**
     * Called once per visit with the node, whatever its concrete type.
     */
    public abstract void visitNode(Visitable n);

    @Override
    public boolean visit(ComponentNode component) {
        visitNode(component);
        return true;
    }

    @Override
    public boolean visit(ElementNode element) {
        visitNode(element);
        return true;
    }

    @Override
    public boolean visit(SelectorNode select) {
        visitNode(select);
        return true;
    }

    @Override
    public boolean visit(DatastoreNode datastore) {
        visitNode(datastore);
        return true;
    }

    @Override
    public boolean visit(WildcardNode wildcard) {
        visitNode(wildcard);
        return true;
    }

    @Override
    public boolean visit(PropertiesNode properties) {
        visitNode(properties);
        return true;
    }

    @Override
    public boolean visit(GlobalRuleNode globalRule) {
        visitNode(globalRule);
        return true;
    }

    @Override
    public boolean visit(PairNode pair) {
        visitNode(pair);
        return true;
    }

    @Override
    public boolean visit(ExperimentConfig config) {
        visitNode(config);
        return true;
    }
}
