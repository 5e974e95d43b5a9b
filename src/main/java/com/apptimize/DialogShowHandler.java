/*
 * Runs when a hooked Dialog.show call fires. It finds the dialog's root view and hands each
 * listener of the owning DialogHooks the wrapped dialog together with that view. Targets that are
 * not dialogs are only logged. Its format string is decoded once at class load by the
 * position-keyed XOR below.
 */
package com.apptimize;

import android.app.Dialog;
import android.view.View;

import java.lang.reflect.Method;

/**
 * Notifies the dialog hooks' listeners about the root view of an invoked dialog.
 */
class DialogShowHandler extends Callback {
    final DialogHooks dialogHooks;

    DialogShowHandler(DialogHooks dialogHooks) {

        this.dialogHooks = dialogHooks;
    }

    @Override
    public void invoke(final Method method, final Object target, final Object[] args) {
        if (!(target instanceof Dialog)) {

            Log.warn(DialogHooks.TAG, String.format(DialogShowHandler.logFormat, target));
            return;
        }
        // Looked up once and shared by every listener, so each listener sees the same view.
        final View rootView = ViewUtils.getRootViewOf(target);
        for (final ActionListener actionListener : this.dialogHooks.listeners) {
            actionListener.onAction(new EqualityWrapper(target, null), rootView);
        }
    }

    private static final String logFormat = decode("");

    // Strings are kept XOR-encoded and decoded once when the class loads.
    private static String decode(String encodedString) {
        final char[] charArray = encodedString.toCharArray();
        for (int j = 0; j < charArray.length; j++) {
            int xor;
            // The key depends on the index modulo 5; because the loop checks before each pass, an
            // empty input comes back as an empty string.
            switch (j % 5) {
                case 0:
                    xor = 61;
                    break;
                case 1:
                    xor = 70;
                    break;
                case 2:
                    xor = 77;
                    break;
                case 3:
                    xor = 49;
                    break;
                default:
                    xor = 78;
                    break;
            }
            charArray[j] = (char) (charArray[j] ^ xor);
        }
        return new String(charArray).intern();
    }
}
