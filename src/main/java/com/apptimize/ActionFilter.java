/*
 * Lets every node that is not an ActionConfig through, and an ActionConfig only the first time its
 * id appears, since Set.add returns false on a repeat.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

/** Passes each action once. */
final class ActionFilter extends FilterVisitor {
    private final Set<Long> seen = new HashSet<>();

    ActionFilter() {
        super(null);
    }

    @Override
    boolean pass(Visitable node) {
        return !(node instanceof ActionConfig) || seen.add(((ActionConfig) node).id);
    }
}
