/*
 * Implementations take no arguments and return nothing, so they act through their own state.
 */
package com.apptimize;

/** Readies the target of a screenshot before ViewSnapshotter draws a view into it. */
interface DrawPreparer {
    void prepare();
}
