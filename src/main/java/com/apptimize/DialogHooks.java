/*
 * Registers callbacks on Dialog's show and dismiss methods through MethodHooker when constructed,
 * and holds the listeners that both handlers notify.
 */
package com.apptimize;

import android.app.Dialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Hooks the showing and the dismissing of dialogs and tells its listeners. */
class DialogHooks {
    static final String TAG = DialogHooks.class.getSimpleName();
    private static final String[] NAMES = {"show", "dismiss"};
    final List<ActionListener> listeners = new CopyOnWriteArrayList<ActionListener>();

    DialogHooks() {
        try {
            // If show cannot be found, the exception also skips the dismiss registration, so
            // neither hook is added.
            MethodHooker.addCallbackOnce(Dialog.class.getDeclaredMethod(NAMES[0]), new DialogShowHandler(this));
            MethodHooker.addCallbackOnce(Dialog.class.getDeclaredMethod(NAMES[1]), new DialogDismissHandler(this));
        } catch (NoSuchMethodException e) {
            Log.error(TAG, "hook failed", e);
        }
    }
}
