/*
 * Attaches one shared ViewGroupInvocationHandler to ViewGroup methods that take a single View,
 * during construction. The methods chosen depend on the platform level. Below Ice Cream Sandwich
 * nothing is hooked. From Ice Cream Sandwich up to just below M, the methods named at indices 2
 * and 3 are hooked, and those at 0 and 1 only when ViewHandlerRegistry.initialized is set. On M
 * and later, only indices 0 and 1 are hooked. A failed method lookup is logged with the message at
 * index 4.
 */
package com.apptimize;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

public class ViewGroupHook {

    private static final String[] methodNames;

    static final String TAG;
    ViewHandlerRegistry registry;
    ActivityRunner runner;

    public ViewGroupHook(ViewHandlerRegistry viewHandlerRegistry) {
        this.registry = viewHandlerRegistry;
        // runner is taken from the registry's view factory before hooking starts, so it is set by
        // the time any hooked callback runs through this object.
        this.runner = viewHandlerRegistry.getViewFactory();
        this.hookViewGroup();
    }

    private void hookViewGroup() {
        try {
            // One handler instance serves every hooked method, so it must tell calls apart by the
            // method it receives.
            ViewGroupInvocationHandler viewGroupInvocationHandler = new ViewGroupInvocationHandler(this, null);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    return;
                }

                // getDeclaredMethod finds only methods declared on ViewGroup itself, not inherited
                // ones, with exactly one View parameter.
                MethodHooker.addCallbackOnce(ViewGroup.class.getDeclaredMethod(methodNames[2], new Class<?>[] {
                        View.class
                }), viewGroupInvocationHandler);
                MethodHooker.addCallbackOnce(ViewGroup.class.getDeclaredMethod(methodNames[3], new Class<?>[] {
                        View.class
                }), viewGroupInvocationHandler);

                // On these levels the later pair is hooked only after the registry reports it is
                // initialized.
                if (!ViewHandlerRegistry.initialized) {
                    return;
                }
            }

            MethodHooker.addCallbackOnce(ViewGroup.class.getDeclaredMethod(methodNames[0], new Class<?>[] {
                    View.class
            }), viewGroupInvocationHandler);
            MethodHooker.addCallbackOnce(ViewGroup.class.getDeclaredMethod(methodNames[1], new Class<?>[] {
                    View.class
            }), viewGroupInvocationHandler);
        } catch (NoSuchMethodException e) {
            // The first lookup that fails skips every later hook, while hooks already added stay
            // in place.
            Log.error(TAG, methodNames[4], e);
        }
    }

    // XOR-decodes a string with a repeating five-value key
    private static String decode(String encoded) {
        // Each character is XORed with the key for its index mod 5; index 6 gives 6 % 5 = 1 and
        // key 108. Applying it again restores the input.
        char[] chars = encoded.toCharArray();
        int index = 0;
        if (chars.length > 0)
        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 125;
                    break;
                case 1:
                    key = 108;
                    break;
                case 2:
                    key = 49;
                    break;
                case 3:
                    key = 54;
                    break;
                default:
                    key = 78;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }

    static {
        // Indices 0 to 3 are used as method names and index 4 as the lookup-failure log message.
        String[] strings = {
                "", "", "", "", ""
        };
        for (int index = 0; index < strings.length; index++) {
            strings[index] = decode(strings[index]);
        }
        methodNames = strings;
        TAG = ViewGroupHook.class.getSimpleName();
    }

}
