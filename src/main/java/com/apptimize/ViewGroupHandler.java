/*
 * A ViewTreeNode for a ViewGroup, built with the same view options, child index and handler
 * registry as any other node.
 */
package com.apptimize;

import android.view.ViewGroup;

/** The handler of a view group; ViewGroupHook has it collect its children again when the group adds or removes one. */
class ViewGroupHandler extends ViewTreeNode {
    ViewGroupHandler(ViewGroup view, ViewOptions options, Integer index, ViewHandlerRegistry registry) {
        super(view, options, index, registry);
    }
}
