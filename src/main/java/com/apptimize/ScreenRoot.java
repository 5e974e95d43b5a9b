/*
 * Top of the handler tree: for each activity it asks the registry for the root view's handler,
 * with itself as the parent options.
 */
package com.apptimize;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/** The parent of the screens' root views: hands each activity's root view to the registry (no state until a configuration gives one). */
class ScreenRoot implements ActivityHandler, ViewOptions {
    private final ViewHandlerRegistry registry;

    ScreenRoot(ViewHandlerRegistry registry) {
        this.registry = registry;
    }

    @Override
    public void handleActivity(Activity activity) {
        registry.getOrCreateHandler(ViewUtils.getActivityRoot(activity), this, 0);
    }

    @Override
    public ViewState getState() {
        return ViewState.empty();
    }

    @Override
    public List<Experiment> getPath() {
        // A new list on every call, so a caller that changes it affects no one else.
        return new ArrayList<Experiment>();
    }
}
