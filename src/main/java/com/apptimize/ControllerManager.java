/*
 * Registers a ViewCallbackBridge with the dialog hooks, then maps each controller key to the
 * ViewHandler for its root view, firing enter events when a key is added and exit events when it
 * is removed; both methods are synchronized on this.
 */
package com.apptimize;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

/** Follows the windows of shown dialogs: a handler for each root view, with its enter events on show, exit on dismiss. */
class ControllerManager {
    private final ViewHandlerRegistry registry;
    private final ViewOptions root;
    private final Map<EqualityWrapper, ViewHandler> handlers = new HashMap<EqualityWrapper, ViewHandler>();

    ControllerManager(ViewHandlerRegistry registry, ViewOptions root, DialogHooks hooks) {
        this.registry = registry;
        this.root = root;
        hooks.listeners.add(new ViewCallbackBridge(this));
    }

    synchronized void handleAction(EqualityWrapper controller, View view) {
        ViewHandler handler = registry.getOrCreateHandler(view, root, 0);
        handlers.put(controller, handler);
        handler.dispatchEnterEvents();
    }

    synchronized void handleAction(EqualityWrapper controller) {
        // An unknown or already removed controller is ignored, so a repeated dismiss fires the
        // exit events only once.
        ViewHandler handler = handlers.remove(controller);
        if (handler != null) {
            handler.dispatchExitEvents();
        }
    }
}
