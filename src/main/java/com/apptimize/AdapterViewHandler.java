/*
 * Makes the tree node collect an adapter view's trackable children from its visible rows,
 * registering each under its adapter position rather than its child index.
 */
package com.apptimize;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

/** The handler of an adapter view: its children are keyed by adapter position and collected again on each refresh. */
class AdapterViewHandler extends ViewTreeNode {
    private final ViewHandlerRegistry registry;

    AdapterViewHandler(AdapterView<?> view, ViewOptions options, Integer index, ViewHandlerRegistry registry) {
        super(view, options, index, registry);
        this.registry = registry;
    }

    @Override
    public void attach() {
        refresh(); // it collects the children: once, not again as ViewTreeNode.attach() would
    }

    @Override
    public void refresh() {
        // The base refresh runs first; then the child list is rebuilt from the rows visible now.
        super.refresh();
        updateChildren();
    }

    @Override
    protected List<ViewHandler> collectChildren() {
        List<ViewHandler> result = new ArrayList<ViewHandler>();
        AdapterView<?> view = (AdapterView<?>) getViewRef().get();
        // A view that has been collected gives an empty child list.
        if (view == null) {
            return result;
        }
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            if (registry.isTrackable(child)) {
                // Position is the first visible position plus the child index: with row 10 first
                // on screen, child 2 is keyed as 12, so the same child view gets a new key as rows
                // scroll.
                result.add(registry.getOrCreateHandler(child, this, view.getFirstVisiblePosition() + i));
            }
        }
        return result;
    }
}
