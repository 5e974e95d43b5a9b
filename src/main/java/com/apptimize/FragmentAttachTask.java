/*
 * Handles a fragment attach. The fragment is always recorded as attached. It gets a page bound to
 * its view when preload pages are not ignored or it is marked as primary navigation. Otherwise it
 * is removed again and the view is bound to null.
 */
package com.apptimize;

import android.view.View;

class FragmentAttachTask implements Runnable {
    final Object fragment;
    final View view;
    final Integer adapterPosition;
    final FragmentPageTracker tracker;

    FragmentAttachTask(FragmentPageTracker tracker, Object fragment, View view, Integer adapterPosition) {
        super();
        this.tracker = tracker;
        this.fragment = fragment;
        this.view = view;
        this.adapterPosition = adapterPosition;
    }

    @Override
    public void run() {
        // Added before the decision below, so even a fragment that is then removed has passed
        // through this set.
        this.tracker.attachedFragments.add(fragment);

        Boolean isPrimaryNavigationFragment = this.tracker.primaryNavigationStates.get(fragment);
        /* If preload pages are not tracked and this is a preload page, remove it and bail */
        if ((!this.tracker.ignorePreloadPages) || ((isPrimaryNavigationFragment != null) && (isPrimaryNavigationFragment))) {
            this.tracker.bindPage(this.tracker.createPage(fragment, view, adapterPosition), view);
            if (ActivityRunner.branchFlag == 0) {
                return;
            }
        }
        FragmentPageTracker.removeAttached(this.tracker, fragment, adapterPosition);
        this.tracker.bindPage(null, view);
    }
}
