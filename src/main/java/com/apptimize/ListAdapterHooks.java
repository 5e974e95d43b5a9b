package com.apptimize;

import android.widget.AbsListView;
import android.widget.AdapterViewAnimator;

/** The adapter views whose adapter setters exist from API 11 on (kept apart so older systems never load them). */
class ListAdapterHooks {
    static final Class<AbsListView> listAdapterViewClass = AbsListView.class;
    static final Class<AdapterViewAnimator> adapterViewClass = AdapterViewAnimator.class;
}
