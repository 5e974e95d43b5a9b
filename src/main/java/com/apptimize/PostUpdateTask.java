/*
 * Sets the node's stored value for the property on the view again, and does nothing if the node
 * holds no value for it.
 */
package com.apptimize;

import android.view.View;

/** After the app set a followed property, sets the handler's value for it again. */
class PostUpdateTask implements Runnable {
    private final ViewTreeNode node;
    private final PropertyBuilder<?, ?, ?> property;
    private final View view;

    PostUpdateTask(ViewTreeNode node, PropertyBuilder<?, ?, ?> property, View view) {
        this.node = node;
        this.property = property;
        this.view = view;
    }

    @Override
    public void run() {
        if (!node.values.containsKey(property)) {
            return;
        }
        boolean updating = node.updating;
        // The flag is raised during the set and then put back to its earlier value rather than
        // cleared, so a run nested inside another update leaves it raised; finally restores it
        // even if setValue throws.
        node.updating = true;
        try {
            property.setValue(view, node.values.get(property));
        } finally {
            node.updating = updating;
        }
    }
}
