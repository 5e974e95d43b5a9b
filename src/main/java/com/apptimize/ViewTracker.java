/*
 * Registry of ViewProperty descriptors keyed by view class name and then by property name.
 * register stores a property, and track also hooks the property's target method through
 * MethodHooker so that calls reach the ViewHandlerRegistry given to setListener. Lookups and
 * captureViewData walk from a view's runtime class up its superclass chain, so a property
 * registered for a base class also applies to its subclasses. setListener has to come before
 * track; otherwise no hook is installed and only a warning is logged.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewTracker
{
    public static final String TAG = ViewTracker.class.getSimpleName();

    private static final String[] MESSAGES = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    /**
     * Keyed by class name rather than Class object, so two classes with the same name from
     * different class loaders share one entry.
     */
    private final Map<String, Map<String, ViewProperty<?, ?, ?>>> propertiesByClass = new HashMap<String, Map<String, ViewProperty<?, ?, ?>>>();
    private ViewHandlerRegistry listener;

    // Reverses the XOR obfuscation applied to string literals.
    private static String decode(final String input) {
        final char[] chars = input.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 105;
                    break;
                case 1:
                    key = 33;
                    break;
                case 2:
                    key = 98;
                    break;
                case 3:
                    key = 69;
                    break;
                default:
                    key = 80;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Only logs: it warns when the value type is a Drawable or DrawableBase and ResourceHost does
     * not contain the property name, and it changes nothing.
     */
    private static void warnUnsupported(ViewProperty<?, ?, ?> it)
    {
        final Class<?> type = it.getValueType().getValueClass();
        if ((Drawable.class.isAssignableFrom(type) || DrawableBase.class.isAssignableFrom(type))
                && !ResourceHost.contains(it.getName())) {
            Log.warn(TAG, MESSAGES[4] + it.getName() + MESSAGES[5]);
        }
    }

    public ViewProperty register(final ViewProperty<?, ?, ?> it) {
        final boolean dbg = PropertyType.flag;
        final String className = it.getTarget().getViewClass().getName();
        warnUnsupported(it);

        // The inner map is created for a class's first property, and registering the same name
        // again for that class replaces the earlier property.
        if (!propertiesByClass.containsKey(className)) {
            propertiesByClass.put(className, new HashMap<String, ViewProperty<?, ?, ?>>());
        }
        propertiesByClass.get(className).put(it.getName(), it);
        if (dbg) {
            Log.flag = !Log.flag;
        }
        return it;
    }

    /**
     * The hook is installed and recorded on the property only when a listener is set; otherwise
     * the warning is logged.
     */
    private void installHook(final ViewProperty<?, ?, ?> it, final Method method) {
        if (listener != null) {
            MethodHooker.addCallback(method, new PropertyHook(listener, it, method));
            it.setHookedMethod(method);
            if (!PropertyType.flag) {
                return;
            }
        }
        Log.warn(TAG, MESSAGES[6]);
    }

    /**
     * Registration happens before the method lookup, so a property whose method is missing can
     * still be found and read, but is not hooked.
     */
    public <V, T, S> ViewProperty<V, T, S> track(final ViewProperty<V, T, S> it) {
        register(it);
        try {
            installHook(it, it.getTarget().findMethod());
        } catch (NoSuchMethodException ex) {
            Log.error(TAG, MESSAGES[3] + it.getName(), ex);
        }
        return it;
    }

    public ViewProperty<?, ?, ?> findProperty(final Object view, final String propertyId) {
        return findPropertyIn(view.getClass(), propertyId);
    }

    /**
     * The recursion ends when getSuperclass returns null above Object. The nearest class wins: for
     * a Button with no entry the search goes on to its superclass, and a subclass entry hides a
     * base entry with the same name.
     */
    private ViewProperty<?, ?, ?> findPropertyIn(final Class<?> viewClass, final String propertyId) {
        if (viewClass == null) {
            return null;
        }
        Map<String, ViewProperty<?, ?, ?>> map = propertiesByClass.get(viewClass.getName());
        if (map != null && map.containsKey(propertyId)) {
            return map.get(propertyId);
        } else {
            return findPropertyIn(viewClass.getSuperclass(), propertyId);
        }
    }

    /**
     * Unlike findPropertyIn, this gathers properties from every level of the hierarchy, so one
     * name registered at two levels yields two entries.
     */
    public JSONArray captureViewData(final View view) {
        final boolean dbg = PropertyType.flag;
        JSONArray data = new JSONArray();

        Class<?> currentClass = view.getClass();
        while (currentClass != null) {
            Map<String, ViewProperty<?, ?, ?>> map = propertiesByClass.get(currentClass.getName());
            if (map != null || dbg) {
                for (ViewProperty<?, ?, ?> it : map.values()) {
                    try {
                        // A null result is logged at debug level and skipped.
                        final JSONObject entry = it.read(view);
                        if (entry == null) {
                            Log.debug(TAG, String.format(MESSAGES[0], it.getName(), view));
                            if (!dbg) {
                                continue;
                            }
                        }
                        data.put(entry);
                    } catch (JSONException ex) {
                        Log.debug(TAG, String.format(MESSAGES[2], it.getName(), view), ex);
                    } catch (PropertyReadException ex) {
                        // PropertyUnavailableException is logged only when Config.logAllErrors is
                        // set; other read failures are always logged at info level.
                        if (!(ex instanceof PropertyUnavailableException) || Config.logAllErrors || dbg) {
                            Log.info(TAG, String.format(MESSAGES[1], it.getName(), view), ex);
                        }
                    }
                    if (dbg) {
                        break;
                    }
                }
            }
            currentClass = currentClass.getSuperclass();
            if (dbg) {
                break;
            }
        }
        return data;
    }

    public void setListener(final ViewHandlerRegistry listener) {
        this.listener = listener;
    }
}
