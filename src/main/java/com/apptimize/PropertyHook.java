/*
 * A Callback bound to one property and its setter; on each call it looks up the target view's
 * handler in the registry and reports the stored property and method to it.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

/** After a followed property's setter ran on a view, tells the view's handler (which sets its own value again). */
class PropertyHook extends Callback {
    private final ViewHandlerRegistry registry;
    private final ViewProperty<?, ?, ?> property;
    private final Method method;

    PropertyHook(ViewHandlerRegistry registry, ViewProperty<?, ?, ?> property, Method method) {
        this.registry = registry;
        this.property = property;
        this.method = method;
    }

    @Override
    public void invoke(Method hooked, Object target, Object[] args, Object result) {
        // Hooked calls on objects that aren't views, and on views with no handler, are ignored.
        if (!(target instanceof View)) {
            return;
        }
        ViewHandler handler = registry.getHandler((View) target);
        if (handler != null) {
            // Reports the setter given at construction, not the hooked argument.
            handler.onPropertyChanged(property, method);
        }
    }
}
