/*
 * A single-method callback interface whose implementors are notified through onCancel(), which
 * takes no arguments.
 */
package com.apptimize;

interface CancelListener {
    void onCancel();
}
