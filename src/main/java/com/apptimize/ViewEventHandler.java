/*
 * Callback that, when an intercepted call reaches a View, looks up the ViewHandler registered for
 * it in the outer AttachHelper and posts an AttachedViewTask for it on the helper's task queue.
 * Non-View targets are logged as warnings and skipped, and views with no handler are silently
 * ignored.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

class ViewEventHandler extends Callback {
    final AttachHelper outer;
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
                    mask = 123;
                    break;
                case 1:
                    mask = 86;
                    break;
                case 2:
                    mask = 121;
                    break;
                case 3:
                    mask = 72;
                    break;
                default:
                    mask = 75;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

    ViewEventHandler(AttachHelper outer) {
        this.outer = outer;
    }

    @Override // com.apptimize.Callback
    public void invoke(Method method, Object target, Object[] args) {
        // A null target also fails this check and is logged.
        if (!(target instanceof View)) {
            Log.warn(AttachHelper.TAG, String.format(logFormat, target));
            return;
        }
        View view = (View) target;
        ViewHandler viewHandler = this.outer.viewHandlers.getHandler(view);
        if (viewHandler != null) {
            // The task is queued through postDeferred rather than run here, so invoke returns
            // without doing the handler's work itself.
            this.outer.taskQueue.postDeferred(new AttachedViewTask(this, viewHandler));
        }
    }
}
