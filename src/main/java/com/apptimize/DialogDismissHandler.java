/*
 * Reacts to a hooked Dialog.dismiss call by telling each listener of the owning DialogHooks which
 * dialog was dismissed. DialogHooks registers this handler on the dismiss method and owns the
 * copy-on-write listener list it reads, so iterating here needs no lock while listeners are added.
 * A call on anything but a Dialog is logged with the decoded format and otherwise ignored.
 */
package com.apptimize;

import android.app.Dialog;

import java.lang.reflect.Method;
import java.util.Iterator;

class DialogDismissHandler extends Callback {
    final DialogHooks outer;
    private static final String logFormat;

    static {
        // Decoded once when the class loads, so invoke never decodes.
        logFormat = decode("");
    }

    // Undoes the per-character XOR masking of stored strings.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        // Without this guard the do-while would run once on an empty array and index past its end.
        if (chars.length > 0)
        do {
            int mask;
            // The mask cycles with the position: indexes 0, 5, 10 take the first case, 1, 6, 11
            // the second, and so on.
            switch (i % 5) {
                case 0:
                    mask = 77;
                    break;
                case 1:
                    mask = 12;
                    break;
                case 2:
                    mask = 93;
                    break;
                case 3:
                    mask = 105;
                    break;
                default:
                    mask = 62;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

    DialogDismissHandler(DialogHooks outer) {
        this.outer = outer;
    }

    @Override // com.apptimize.Callback
    public void invoke(Method method, Object target, Object[] args) {
        boolean loopGuard = LoopGuard.enabled;
        if (!(target instanceof Dialog)) {
            // The listeners are left untouched when the hook fires on a non-Dialog target.
            Log.warn(DialogHooks.TAG, String.format(logFormat, target));
            return;
        }
        for (Iterator it = this.outer.listeners.iterator(); it.hasNext(); ) {
            ActionListener listener = (ActionListener) it.next();
            // The dialog is wrapped with a null second value, and unlike the show path no root
            // view is passed.
            listener.onAction(new EqualityWrapper(target, null));
            if (loopGuard) {
                break;
            }
        }
    }
}
