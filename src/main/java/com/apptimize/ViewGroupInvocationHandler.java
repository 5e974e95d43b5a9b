/*
 * Callback that, when an intercepted call reaches a ViewGroup, finds the ViewHandler registered
 * for it in the outer ViewGroupHook's registry and posts a ViewGroupTask for it on the hook's
 * runner. Other targets are logged as warnings, and a ViewGroup with no handler is skipped without
 * any log.
 */
package com.apptimize;

import android.view.ViewGroup;

import java.lang.reflect.Method;

class ViewGroupInvocationHandler extends Callback {
    final ViewGroupHook outer;
    private static final String logFormat;

    static {
        logFormat = decode("");
    }

    // Undoes the per-character XOR masking of stored strings.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        if (chars.length > 0)
        do {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 51;
                    break;
                case 1:
                    mask = 4;
                    break;
                case 2:
                    mask = 113;
                    break;
                case 3:
                    mask = 119;
                    break;
                default:
                    mask = 33;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

    private ViewGroupInvocationHandler(ViewGroupHook outer) {
        this.outer = outer;
    }

    @Override // com.apptimize.Callback
    public void invoke(Method method, Object target, Object[] args) {
        // A null target also fails this check and is logged.
        if (!(target instanceof ViewGroup)) {
            Log.warn(ViewGroupHook.TAG, String.format(logFormat, target));
            return;
        }
        ViewGroup viewGroup = (ViewGroup) target;
        ViewHandler viewHandler = this.outer.registry.getHandler(viewGroup);
        if (viewHandler == null) {
            return;
        }
        // Deferred posting keeps the handler's work out of the intercepted call; the task receives
        // this callback and the handler.
        this.outer.runner.postDeferred(new ViewGroupTask(this, viewHandler));
    }

    /**
     * Package-visible constructor that delegates to the private one; the Placeholder argument is
     * ignored.
     */
    ViewGroupInvocationHandler(ViewGroupHook outer, Placeholder access) {
        this(outer);
    }
}
