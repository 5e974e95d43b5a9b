/*
 * Looks the view's handler up through the tracker's host; targets that are not adapter views, and
 * handlers of any other kind, are left alone.
 */
package com.apptimize;

import android.widget.AdapterView;

import java.lang.reflect.Method;

/** After an adapter view got an adapter: its handler is kept with the adapter and refreshed. */
class AdapterSetterHook extends Callback {
    final AdapterViewTracker tracker;

    AdapterSetterHook(AdapterViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void invoke(Method method, Object target, Object[] args, Object result) {
        if (!(target instanceof AdapterView)) {
            return;
        }
        ViewHandler handler = tracker.host.getHandler((AdapterView<?>) target);
        if (handler instanceof AdapterViewHandler) {
            // The item listener is added before the refresh, which collects the children again
            // under the new adapter.
            tracker.addItemListener((AdapterView<?>) target, (AdapterViewHandler) handler);
            handler.refresh();
        }
    }
}
