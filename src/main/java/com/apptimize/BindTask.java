/*
 * Checks when it runs, not when it is created, that the node's view reference still returns this
 * exact view object, by identity; only then resets the node with an empty option set.
 */
package com.apptimize;

import android.view.View;

import java.util.Collections;

/** Gives a view (and its subtree) the values of its handler's new state, if the handler still follows it. */
class BindTask implements Runnable {
    private final ViewTreeNode node;
    private final View view;

    BindTask(ViewTreeNode node, View view) {
        this.node = node;
        this.view = view;
    }

    @Override
    public void run() {
        if (node.getViewRef().get() == view) {
            node.reset(true, Collections.<ViewOptions>emptySet());
        }
    }
}
