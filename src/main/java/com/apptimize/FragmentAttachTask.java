package com.apptimize;

import android.view.View;

class FragmentAttachTask implements Runnable {
    final Object fragment;
    final View view;
    final Integer adapterPosition;
    final FragmentPageTracker this$0;

    FragmentAttachTask(FragmentPageTracker this$0, Object fragment, View view, Integer adapterPosition) {
        super();
        this.this$0 = this$0;
        this.fragment = fragment;
        this.view = view;
        this.adapterPosition = adapterPosition;
    }

    @Override
    public void run() {
        this.this$0.attachedFragments.add(fragment);

        Boolean isPrimaryNavigationFragment = (Boolean) this.this$0.primaryNavigationStates.get(fragment);
        /* If preload pages are not tracked and this is a preload page, remove it and bail */
        if ((!this.this$0.ignorePreloadPages) || ((isPrimaryNavigationFragment != null) && (isPrimaryNavigationFragment))) {
            FragmentPageTracker.access$1600(this.this$0, this.this$0.createPage(fragment, view, adapterPosition), view);
            if (ActivityRunner.branchFlag == 0) {
                return;
            }
        }
        FragmentPageTracker.access$2200(this.this$0, fragment, adapterPosition);
        FragmentPageTracker.access$1600(this.this$0, null, view);
    }
}
