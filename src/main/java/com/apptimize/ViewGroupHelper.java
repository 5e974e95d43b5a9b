/*
 * Decides by a plain instanceof check whether a view is a ViewGroup; the constructor keeps nothing
 * from its context.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

/** Tells which views get a ViewGroupHandler. */
class ViewGroupHelper {
    ViewGroupHelper(ApptimizeContext context) {
    }

    static boolean isViewGroup(View view) {
        return view instanceof ViewGroup;
    }
}
