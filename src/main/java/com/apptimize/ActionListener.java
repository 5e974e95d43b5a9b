/*
 * Both overloads identify the dialog through the same EqualityWrapper controller argument.
 */
package com.apptimize;

import android.view.View;

/** Told when a dialog shows (with its root view) and when it goes. */
interface ActionListener {
    void onAction(EqualityWrapper controller, View view);

    void onAction(EqualityWrapper controller);
}
