/*
 * Filter whose selector and global rule visits always return true, performing no test on the node.
 */
package com.apptimize;

final class AcceptAllFilter extends FilterVisitor {
    AcceptAllFilter(NodeVisitor matchVisitor) {
        super(matchVisitor);
    }

    @Override
    public boolean visit(SelectorNode n) {
        return true;
    }

    @Override
    public boolean visit(GlobalRuleNode pp) {
        return true;
    }
}
