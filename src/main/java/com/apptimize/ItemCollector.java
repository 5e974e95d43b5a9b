/*
 * Collects every visited node that is an instance of the given class into a list the caller owns,
 * and lets every node pass.
 */
package com.apptimize;

import java.util.List;

class ItemCollector extends FilterVisitor {
    private final Class<?> type;
    private final List items;

    ItemCollector(ExperimentConfig config, List<ConfigItem> items) {
        // This form always collects ConfigItem nodes into the given list.
        this(ConfigItem.class, items);
    }

    ItemCollector(Class<?> type, List<?> items) {
        super(null);
        this.type = type;
        this.items = items;
    }

    @Override
    boolean pass(Visitable node) {
        if (type.isInstance(node)) {
            items.add(node);
        }
        return true;
    }
}
