/*
 * A condition passes only when evaluate() returns Boolean.TRUE; false, null or any other result
 * rejects the node, and nodes without conditions always pass.
 */
package com.apptimize;

/** Passes the nodes whose conditions all hold in the context. */
final class ContextFilter extends FilterVisitor {
    final EvalContext context;

    ContextFilter(EvalContext context) {
        super(null);
        this.context = context;
    }

    @Override
    boolean pass(Visitable node) {
        if (node instanceof ConditionGroup) {
            for (Condition condition : ((ConditionGroup) node).getConditions()) {
                if (!Boolean.TRUE.equals(condition.evaluate(context))) {
                    return false;
                }
            }
        }
        return true;
    }
}
