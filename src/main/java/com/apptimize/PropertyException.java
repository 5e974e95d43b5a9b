/*
 * Root of the property errors: catching it also catches PropertyReadException and
 * PropertyUnavailableException.
 */
package com.apptimize;

/** A view property could not be read or set. */
class PropertyException extends Exception {
    PropertyException(Throwable cause) {
        super(cause);
    }
}
