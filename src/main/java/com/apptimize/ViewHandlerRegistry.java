/*
 * Keeps one ViewHandler per View and creates one of the matching kind on demand. Handlers are held
 * in a WeakHashMap keyed by view, so an entry can vanish once its view is no longer strongly
 * reachable, and map access locks the registry. The constructor builds helpers that are given the
 * registry itself. The getters hand the tracker, runner, plugin host and attach helper to handlers
 * and helpers.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.Map;
import java.util.WeakHashMap;

public class ViewHandlerRegistry {
    /**
     * XOR key for this class's string table.
     */
    private static final int[] KEY = {127, 18, 79, 85, 92};
    private static final String[] STRINGS = {decode(""), decode("")};
    private static final String TAG = ViewHandlerRegistry.class.getSimpleName();

    private final InflationHelper inflationHelper;
    private final ViewGroupHook viewGroupHook;
    private final ViewGroupHelper viewGroupHelper;
    private final AdapterViewTracker adapterHelper;
    private final ActivityRunner viewFactory;
    private final ViewTracker registry;
    private final PluginHost pluginHost;
    private final AttachHelper attachHelper;
    private final Map<View, ViewHandler> viewHandlers;
    private final ApptimizeContext context;

    /**
     * Static flag read at the start of the constructor and of getOrCreateHandler; in debug builds
     * the constructor flips it.
     */
    public static boolean initialized;

    // Each character is XORed with a five-value rotating key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        if (chars.length > 0)
        do {
            chars[i] ^= KEY[i % 5];
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }


    public ViewHandlerRegistry(ClassLoader loader, ViewTracker viewRegistry,
                               ActivityRunner uiUtil, PluginHost pluginHost, ApptimizeContext c) {
        int i = ViewHandlerRegistry.initialized ? 1 : 0;
        this.viewHandlers = new WeakHashMap<View, ViewHandler>();
        this.registry = viewRegistry;
        this.viewFactory = uiUtil;
        this.pluginHost = pluginHost;
        // Helpers receive this registry before context is assigned, so they must not call back
        // into it while they are being constructed.
        this.adapterHelper = new AdapterViewTracker(ViewHandlerRegistry.this, c);
        this.viewGroupHelper = new ViewGroupHelper(c);
        this.inflationHelper = new InflationHelper(ViewHandlerRegistry.this);
        this.viewGroupHook = new ViewGroupHook(ViewHandlerRegistry.this);
        this.attachHelper = new AttachHelper(ViewHandlerRegistry.this, loader, c);
        this.context = c;
        if (Log.debug) {
            ViewHandlerRegistry.initialized = i == 0;
        }
    }

    /**
     * A view is trackable unless it is an instance of the class named in the string table. If that
     * class cannot be loaded, no view can be an instance of it, so the view counts as trackable
     * after a warning. The class lookup runs again on every call.
     */
    public boolean isTrackable(View view) {
        boolean trackable;

        try {
            Class<?> excludedClass = Class.forName(STRINGS[0]);
            trackable = !(excludedClass.isInstance(view));
        } catch (ClassNotFoundException e) {
            Log.warn(TAG, STRINGS[1], e);
            trackable = true;
        }

        return trackable;
    }

    public ViewHandler getOrCreateHandler(View view, ViewOptions opts, Integer viewId) {
        int i = ViewHandlerRegistry.initialized ? 1 : 0;

        // Attachment runs before the lookup, so every view passed in goes through the attach
        // helper, even one that already has a handler.
        attachHelper.attach(view);

        ViewHandler vh = getHandler(view);
        // With the static flag false, the first match wins and returns: an AdapterView gets an
        // AdapterViewHandler with an item listener, a view group gets a ViewGroupHandler, and an
        // attachable view gets a ViewTreeNode.
        if (vh == null) {
            if (view instanceof AdapterView) {
                vh = new AdapterViewHandler((AdapterView<?>) view, opts, viewId, this);
                adapterHelper.addItemListener((AdapterView<?>) view, (AdapterViewHandler) vh);
                if (i == 0) {
                    putHandler(view, vh);
                    // The handler is stored before attach, so getHandler already finds it while
                    // attach runs.
                    vh.attach();
                    return vh;
                }
            }
            if (ViewGroupHelper.isViewGroup(view)) {
                vh = new ViewGroupHandler((ViewGroup) view, opts, viewId, this);
                if (i == 0) {
                    putHandler(view, vh);
                    vh.attach();
                    return vh;
                }
            }
            if (AttachHelper.isAttachable(view)) {
                vh = new ViewTreeNode(view, opts, viewId, this);
                if (i == 0) {
                    putHandler(view, vh);
                    vh.attach();
                    return vh;
                }
            }
            // Views matching none of the kinds above still get a plain ViewTreeNode.
            vh = new ViewTreeNode(view, opts, viewId, this);
            putHandler(view, vh);
            vh.attach();
            return vh;
        }

        // An existing handler is kept whatever its kind and is only rebound; it is not attached
        // again.
        vh.rebind(opts, viewId);
        return vh;
    }

    public ViewHandler bindHandler(View view, ViewOptions opts, Integer viewId) {
        ViewHandler vh = getHandler(view);
        // A missing handler, or one of any other kind, is replaced by a new ViewIdComponent that
        // overwrites the map entry.
        if (vh == null || !(vh instanceof ViewIdComponent)) {
            // Binding a view id to adapter views and view groups is reported
            if (view instanceof AdapterView || ViewGroupHelper.isViewGroup(view)) {
                context.getErrorReporter().report(ErrorType.UNSUPPORTED_VIEW_BINDING);
            }
            vh = new ViewIdComponent(view, opts, viewId, this);
            putHandler(view, vh);
            vh.attach();
            return vh;
        }

        // An existing ViewIdComponent is rebound and set to the new view id.
        vh.rebind(opts, null);
        ((ViewIdComponent) vh).setViewId(viewId);
        return vh;
    }

    /**
     * WeakHashMap is not thread-safe, so both accessors lock the registry.
     */
    public synchronized void putHandler(View view, ViewHandler viewHandler) {
        this.viewHandlers.put(view, viewHandler);
    }

    public synchronized ViewHandler getHandler(View view) {
        return viewHandlers.get(view);
    }

    public ViewTracker getRegistry() {
        return registry;
    }

    public ActivityRunner getViewFactory() {
        return viewFactory;
    }

    public PluginHost getPluginHost() {
        return pluginHost;
    }

    public AttachHelper getAttachHelper() {
        return attachHelper;
    }
}
