/*
 * A checked exception whose only content is the cause it wraps.
 */
package com.apptimize;

/** A screenshot could not be taken now; the uploader tries again. */
class CaptureException extends Exception {
    CaptureException(Throwable cause) {
        super(cause);
    }
}
