/*
 * Holds the class object of TransactionTooLargeException so other code can compare thrown
 * exceptions against it.
 */
package com.apptimize;

import android.os.TransactionTooLargeException;

/** Kept apart so that the class is only loaded where the SDK level has it (API 15). */
class BinderErrors {
    static final Class<?> retryableException = TransactionTooLargeException.class;
}
