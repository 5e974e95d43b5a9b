/*
 * The narrowest read error; a handler for PropertyReadException or PropertyException catches it as
 * well.
 */
package com.apptimize;

/** The view has no getter for the property. */
class PropertyUnavailableException extends PropertyReadException {
    PropertyUnavailableException(Throwable cause) {
        super(cause);
    }
}
