/*
 * Lifecycle, change and reporting calls for one view's handler, from attaching and rebinding
 * through node resets to enter and exit events. Being a ViewOptions itself, a handler can be
 * passed where a child's handler expects its parent's options.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** The handler of one view: it follows the view, applies its state's changes and describes the view as JSON. */
interface ViewHandler extends ViewOptions {
    void attach();

    void rebind(ViewOptions options, Integer index);

    void freeze();

    void refresh();

    JSONObject toJson() throws JSONException;

    void updateChildren();

    void gatherNodes(Set<ViewOptions> usedNodes);

    void reset(boolean resetAll, Set<ViewOptions> usedNodes);

    void onPropertyChanged(PropertyBuilder<?, ?, ?> property, Method method);

    void dispatchEnterEvents();

    void dispatchExitEvents();
}
