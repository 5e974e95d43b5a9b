/*
 * Callback that, when an intercepted call reaches a View, finds the ViewHandler registered for it
 * in the outer InflationHelper and posts an InflatedViewTask for it on the helper's task queue.
 * Unlike the attach and view-group handlers, a View with no handler is logged as an error instead
 * of being skipped silently.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

class ViewInvocationHandler extends Callback {
    final InflationHelper outer;
    private static final String[] logMessages;

    static {
        logMessages = new String[] {decode(""), decode("")};
    }

    // Undoes the per-character XOR masking of stored strings.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        if (chars.length > 0)
        do {
            int mask;
            // The mask cycles through five values by character position; positions 1 and 2 use the
            // same value.
            switch (i % 5) {
                case 0:
                    mask = 33;
                    break;
                case 1:
                    mask = 90;
                    break;
                case 2:
                    mask = 90;
                    break;
                case 3:
                    mask = 6;
                    break;
                default:
                    mask = 76;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

    private ViewInvocationHandler(InflationHelper outer) {
        this.outer = outer;
    }

    @Override
    public void invoke(Method method, Object target, Object[] args) {

        if (!(target instanceof View)) {
            // logMessages[1] is used as a format string filled with the rejected target, which may
            // be null.
            Log.warn(InflationHelper.TAG, String.format(logMessages[1], target));
            return;
        }

        View view = (View) target;
        ViewHandler viewHandler = outer.viewHandlers.getHandler(view);
        if (viewHandler == null) {
            // The view's toString is appended to logMessages[0], and no task is posted.
            Log.error(InflationHelper.TAG, logMessages[0] + view);
            return;
        }

        // The task receives this callback and the view's handler and runs later on the helper's
        // queue.
        outer.taskQueue.postDeferred(new InflatedViewTask(this, viewHandler));
    }

    /**
     * Package-visible constructor that delegates to the private one; the Placeholder argument is
     * ignored.
     */
    ViewInvocationHandler(InflationHelper outer, Placeholder access) {
        this(outer);
    }
}
