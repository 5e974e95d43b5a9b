/*
 * Walks a node tree in pre-order: a node reaches the processor only after every registered filter
 * accepts it, and its children are then walked the same way.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/** Walks the configuration outside its tests and hands the nodes that the filters pass to the processor. */
class SimpleSelectionProcessor extends FilterVisitor {
    private final NodeVisitor processor;
    private final List<NodeVisitor> filters = new ArrayList<>();

    SimpleSelectionProcessor(NodeVisitor processor) {
        super(null);
        this.processor = processor;
    }

    SimpleSelectionProcessor register(NodeVisitor filter) {
        filters.add(filter);
        return this;
    }

    boolean walks(Visitable node) {
        return !(node instanceof SelectorNode);
    }

    @Override
    boolean pass(Visitable node) {
        // Selector nodes end this branch at once, so nothing under them is filtered or processed.
        if (!walks(node)) {
            return false;
        }
        for (NodeVisitor filter : filters) {
            if (!node.accept(filter)) {
                return false;
            }
        }
        node.accept(processor);
        // Child results are ignored, so a rejected child skips only its own subtree and its
        // siblings are still walked.
        for (Visitable child : node.getChildren()) {
            child.accept(this);
        }
        return true;
    }
}
