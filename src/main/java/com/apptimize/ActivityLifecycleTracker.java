/*
 * Hooks Android activity lifecycle methods at runtime and forwards each event to the registered
 * LifecycleCallbacks. The constructor hooks four Activity methods found by name. Each hook object
 * holds this tracker and calls back into the matching dispatch method. registerActivityHooks adds
 * two more hooks for a given activity. Without hook support nothing is installed and
 * fragmentPageTracker stays null.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityLifecycleTracker implements LifecycleTracker {
    /**
     * Copy-on-write list: each dispatch loop walks a snapshot, so a listener added during delivery
     * leaves that loop undisturbed and only receives later events.
     */
    private List<LifecycleCallbacks> listeners = new CopyOnWriteArrayList<LifecycleCallbacks>();
    private FragmentPageTracker fragmentPageTracker;
    public static int flag;

    static final String tag = ActivityLifecycleTracker.class.getSimpleName();
    /**
     * Filled once in the static block below; the entries supply log messages and the Activity
     * method names looked up for hooking.
     */
    private static final String[] strings;

    static {
        String[] encoded = { "", "", "", "", "", "", "", "", "" };
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
    }

    // strings are stored XOR-encoded with a five-character key
    private static String decode(String value) {
        // Each character is XORed with one of five key values chosen by its index modulo 5, so
        // index 7 uses the third value; the result is interned.
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 74;
                    break;
                case 1:
                    key = 67;
                    break;
                case 2:
                    key = 66;
                    break;
                case 3:
                    key = 112;
                    break;
                default:
                    key = 99;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public ActivityLifecycleTracker(ClassLoader classLoader) {
        // With no hook support the constructor returns early, so no hooks are installed and view
        // listeners are later dropped.
        if (!MethodHooker.isSupported()) {
            Log.warn(tag, String.format(strings[0]));
            return;
        }

        registerHooks();

        fragmentPageTracker = new FragmentPageTracker(classLoader);
    }

    private void registerHooks() {
        // These hooks are necessary to report activity lifecycle events
        try {
            // Hooks go in the order created, paused, stopped, resumed. A failed lookup jumps to
            // the catch, so hooks added before it stay and the rest are skipped.
            MethodHooker.addCallbackOnce(ReflectionUtil.findMethod(Activity.class, strings[5]), new ActivityCreatedHook(this));
            MethodHooker.addCallbackOnce(ReflectionUtil.findMethod(Activity.class, strings[1]), new ActivityPausedHook(this));
            MethodHooker.addCallbackOnce(ReflectionUtil.findMethod(Activity.class, strings[3]), new ActivityStoppedHook(this));
            MethodHooker.addCallbackOnce(ReflectionUtil.findMethod(Activity.class, strings[4]), new ActivityResumedHook(this));
        } catch (NoSuchMethodException e) {
            Log.error(tag, strings[2], e);
        }
    }

    @Override
    public void registerActivityHooks(final Activity activity) {
        try
        {
            // The first hook is looked up on the activity's runtime class, so it follows that
            // subclass; the second is looked up on Activity itself with a Bundle parameter.
            MethodHooker.addCallbackOnce(ReflectionUtil.findMethod(activity.getClass(), strings[7]), new ActivitySubclassHook(this));
            MethodHooker.addCallbackOnce(ReflectionUtil.findMethod(Activity.class, strings[6], Bundle.class), new ActivityBundleHook(this));
        } catch (NoSuchMethodException e) {
            Log.error(tag, strings[8], e);
        }
    }

    @Override
    public void addListener(LifecycleCallbacks lifecycleCallbacks) {

        listeners.add(lifecycleCallbacks);
    }

    @Override
    public void addViewListener(ActivityViewListener eventListener)
    {
        // Null when the constructor returned early, in which case the listener is discarded.
        if(fragmentPageTracker != null)
        {
            fragmentPageTracker.register(eventListener);
        }
    }

    final void dispatchCreated(Activity activity) {
        // The static flag is copied once, so a change made by a listener mid-loop has no effect on
        // this dispatch. Zero notifies every listener in insertion order; any other value stops
        // after the first. Each dispatch method below repeats this pattern.
        int flag = ActivityLifecycleTracker.flag;
        for (LifecycleCallbacks listener : listeners) {
            listener.onActivityCreated(activity);
            if (flag != 0) {
                break;
            }
        }
    }

    final void dispatchPaused(Activity activity) {
        int flag = ActivityLifecycleTracker.flag;
        for (LifecycleCallbacks listener : listeners) {
            listener.onActivityPaused(activity);
            if (flag != 0) {
                break;
            }
        }
    }

    final void dispatchStopped(Activity activity) {
        int flag = ActivityLifecycleTracker.flag;
        for (LifecycleCallbacks listener : listeners) {
            listener.onActivityStopped(activity);
            if (flag != 0) {
                break;
            }
        }
    }

    final void dispatchResumed(Activity activity) {
        int flag = ActivityLifecycleTracker.flag;
        for (LifecycleCallbacks listener : listeners) {
            listener.onActivityResumed(activity);
            if (flag != 0) {
                break;
            }
        }
    }

    final void dispatchSaveInstanceState(Activity activity) {
        int flag = ActivityLifecycleTracker.flag;
        for (LifecycleCallbacks listener : listeners) {
            listener.onActivitySaveInstanceState(activity);
            if (flag != 0) {
                break;
            }
        }
    }

    final void dispatchDestroyed(Activity activity) {
        int flag = ActivityLifecycleTracker.flag;
        for (LifecycleCallbacks listener : listeners) {
            listener.onActivityDestroyed(activity);
            if (flag != 0) {
                break;
            }
        }
    }
}
