/*
 * Forwards each scroll change of the observed view tree to the owning ViewWatcher's change
 * handler.
 */
package com.apptimize;

import android.view.ViewTreeObserver;

class ScrollListener implements ViewTreeObserver.OnScrollChangedListener
{
    final ViewWatcher outer;

    ScrollListener(ViewWatcher owner)
    {
        this.outer = owner;
    }

    public void onScrollChanged()
    {
        this.outer.changeHandler.handleChange();
    }
}
