/*
 * Lists the kinds of issue the SDK names; there is one, VARIABLE_MISMATCH.
 */
package com.apptimize;

enum Issue {
    VARIABLE_MISMATCH
}
