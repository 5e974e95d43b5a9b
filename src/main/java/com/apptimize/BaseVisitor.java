package com.apptimize;

public abstract class BaseVisitor implements NodeVisitor {

    public static int flag = 0;

    public abstract void visitNode(Visitable n);

    @Override
    public boolean visit(ComponentNode cm) {
        visitNode((Visitable)cm);
        return true;
    }

    @Override
    public boolean visit(ElementNode ei) {
        visitNode((Visitable)ei);
        return true;
    }

    @Override
    public boolean visit(SelectorNode select) {
        visitNode((Visitable)select);
        return true;
    }

    @Override
    public boolean visit(DatastoreNode datastore) {
        visitNode((Visitable)datastore);
        return true;
    }

    @Override
    public boolean visit(WildcardNode wildcard) {
        visitNode((Visitable)wildcard);
        return true;
    }

    @Override
    public boolean visit(PropertiesNode properties) {
        visitNode((Visitable)properties);
        return true;
    }

    @Override
    public boolean visit(GlobalRuleNode globalRule) {
        visitNode((Visitable)globalRule);
        return true;
    }

    @Override
    public boolean visit(PairNode pair) {
        visitNode((Visitable)pair);
        return true;
    }

    @Override
    public boolean visit(ExperimentConfig config) {
        visitNode(config);
        return true;
    }
}
