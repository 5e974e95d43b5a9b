/*
 * Sits between PropertyException and PropertyUnavailableException, so catching it also covers a
 * missing getter.
 */
package com.apptimize;

/** A view property could not be read. */
class PropertyReadException extends PropertyException {
    PropertyReadException(Throwable cause) {
        super(cause);
    }
}
