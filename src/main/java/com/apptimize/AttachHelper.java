/*
 * Resolves the view class named first in NAMES through the app's loader without initializing it,
 * and hooks every addNewItem method it declares. attach() hooks onFinishTemporaryDetach on any
 * view's class. The resolved class is held in a static field, so isAttachable answers with the
 * class that the last successful lookup found. values and listeners are the state shared with
 * ValueChangeHandler.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows a view class that only the app's class loader has (found by name): its factory method is hooked
 * (ValueChangeHandler keeps what it made and for which int), and for each view class met, the method after which
 * the view's handler refreshes (ViewEventHandler).
 */
class AttachHelper {
    static final String TAG = AttachHelper.class.getSimpleName();
    private static final String[] NAMES = {"androidx.viewpager.widget.ViewPager", "addNewItem", "onFinishTemporaryDetach"};
    private static Class<?> attachableClass;
    final ViewHandlerRegistry viewHandlers;
    final ActivityRunner taskQueue;
    /**
     * Weak keys, so an entry goes away once its object is collected.
     */
    final Map<Object, Integer> values = new WeakHashMap<Object, Integer>();
    final List<ValueListener> listeners = new CopyOnWriteArrayList<ValueListener>();
    private final ViewEventHandler eventHandler = new ViewEventHandler(this);

    AttachHelper(ViewHandlerRegistry registry, ClassLoader loader, ApptimizeContext context) {
        viewHandlers = registry;
        taskQueue = registry.getViewFactory();
        try {
            // A missing class is only logged; attachableClass keeps its earlier value and no hook
            // is added.
            attachableClass = Class.forName(NAMES[0], false, loader);
            for (Method method : attachableClass.getDeclaredMethods()) {
                // Only the methods the class declares itself are searched, and every overload with
                // that name is hooked.
                if (method.getName().equals(NAMES[1])) {
                    MethodHooker.addCallbackOnce(method, new ValueChangeHandler(this));
                }
            }
        } catch (ClassNotFoundException e) {
            Log.info(TAG, "class not in the app", e);
        }
    }

    static boolean isAttachable(View view) {
        return attachableClass != null && attachableClass.isInstance(view);
    }

    void attach(View view) {
        try {
            // getMethod finds public methods, inherited ones included; a view class without the
            // method is logged at verbose level and skipped.
            MethodHooker.addCallbackOnce(view.getClass().getMethod(NAMES[2]), eventHandler);
        } catch (NoSuchMethodException e) {
            Log.verbose(TAG, e.toString());
        }
    }
}
