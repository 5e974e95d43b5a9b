/*
 * Construction registers a ViewInvocationHandler on View's onFinishInflate through MethodHooker.
 * The registry and its task queue stay in fields for that handler to use. If the method is not
 * found, the failure is logged and construction still completes.
 */
package com.apptimize;

import android.view.View;

/** Hooks the view method that ends inflation, after which a view's handler collects its children again. */
class InflationHelper {
    static final String TAG = InflationHelper.class.getSimpleName();
    private static final String[] NAMES = {"onFinishInflate"};
    final ViewHandlerRegistry viewHandlers;
    final ActivityRunner taskQueue;

    InflationHelper(ViewHandlerRegistry registry) {
        viewHandlers = registry;
        taskQueue = registry.getViewFactory();
        try {
            MethodHooker.addCallbackOnce(View.class.getDeclaredMethod(NAMES[0]), new ViewInvocationHandler(this, null));
        } catch (NoSuchMethodException e) {
            Log.error(TAG, "hook failed", e);
        }
    }
}
