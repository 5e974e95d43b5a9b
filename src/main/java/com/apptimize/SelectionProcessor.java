/*
 * Each node must pass every registered filter in order. Tests then go to the next visitor,
 * selectors start a bucket match, and other nodes have their children walked with this processor.
 * Context and pinning come from the special register overloads.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/** Walks the configuration, picks each test's variant for this user and app key and hands it to the next processor. */
final class SelectionProcessor extends FilterVisitor {
    private final String appKey;
    private final NodeVisitor next;
    private final List<NodeVisitor> filters = new ArrayList<>();
    private EvalContext context;
    private boolean pinned;
    private InRangeCheck inRange;

    SelectionProcessor(String appKey, NodeVisitor next) {
        super(null);
        this.appKey = appKey;
        this.next = next;
    }

    void register(NodeVisitor filter) {
        filters.add(filter);
    }

    /**
     * Overloads are chosen by the argument's static type, so a ContextFilter passed as a plain
     * NodeVisitor lands in the first overload and leaves context unset.
     */
    void register(ContextFilter filter) {
        context = filter.context;
        filters.add(filter);
    }

    void register(ExperimentFilter filter) {
        pinned = filter.isPinning();
        filters.add(filter);
    }

    /**
     * Pinning selects every variant; otherwise the current selector's range check decides, and
     * that check is set only while select runs.
     */
    boolean isSelected(RangeFilter variant) {
        return pinned || inRange.apply(variant);
    }

    @Override
    boolean pass(Visitable node) {
        for (NodeVisitor filter : filters) {
            if (!node.accept(filter)) {
                return false;
            }
        }
        if (node instanceof TestNode) {
            return node.accept(next);
        }
        if (node instanceof SelectorNode) {
            return select((SelectorNode) node);
        }
        // The children's results are ignored, so a rejected child never rejects its parent.
        for (Visitable child : node.getChildren()) {
            child.accept(this);
        }
        return true;
    }

    // the variants of the test are walked while the match filter holds the user's bucket
    private boolean select(SelectorNode test) {
        InRangeCheck outer = inRange;
        // Needs a registered ContextFilter, since it reads its ids. TreeMap sorts the ids so the
        // seed doesn't depend on map order: key "k" with ids b=2 and a=1 gives "k{a=1, b=2}".
        StringMatchFilter match = new StringMatchFilter(appKey + new TreeMap<>(context.getIds()), new ChildVisitor(this));
        inRange = new InRangeCheck();
        InRangeCheck.setMatchFilter(inRange, match);
        try {
            return test.accept(match);
        } finally {
            // Restoring the outer check lets a selector nested in a variant use its own check, and
            // the outer one resumes afterwards.
            inRange = outer;
        }
    }
}
