/*
 * Declares one visit overload per node kind; PairNode and PropertiesNode pass themselves to theirs
 * in accept and return its boolean.
 */
package com.apptimize;

public interface NodeVisitor {
    boolean visit(ComponentNode node);
    boolean visit(ElementNode node);
    boolean visit(SelectorNode node);
    boolean visit(DatastoreNode node);
    boolean visit(WildcardNode node);
    boolean visit(PropertiesNode node);
    boolean visit(GlobalRuleNode node);
    boolean visit(PairNode node);
    boolean visit(ExperimentConfig node);
}
