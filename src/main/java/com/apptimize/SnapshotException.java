/*
 * A checked exception, so callers must catch or declare it.
 */
package com.apptimize;

/** A view could not be drawn for a screenshot. */
class SnapshotException extends Exception {
    SnapshotException(String message) {
        super(message);
    }
}
