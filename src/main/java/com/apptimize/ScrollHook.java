/*
 * A Callback run after a hooked scroll method. It finds the target view's handler through the
 * tracker's host, and for an AdapterViewHandler it posts a refresh through the tracker's view
 * tracker.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

/** After an adapter view scrolled, refreshes its handler so that its children take their new positions. */
class ScrollHook extends Callback {
    final AdapterViewTracker tracker;

    ScrollHook(AdapterViewTracker tracker, Placeholder access) {
        this.tracker = tracker;
    }

    @Override
    public void invoke(Method method, Object target, Object[] args, Object result) {
        if (!(target instanceof View)) {
            return;
        }
        ViewHandler handler = tracker.host.getHandler((View) target);
        if (handler instanceof AdapterViewHandler) {
            // The refresh is deferred rather than run inline, so it comes after the scroll call
            // returns.
            tracker.viewTracker.postDeferred(new AdapterViewRefreshTask(this, (AdapterViewHandler) handler));
        }
    }
}
