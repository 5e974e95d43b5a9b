/*
 * Unchecked, so code that throws it need not declare it.
 */
package com.apptimize;

/** Thrown when the SDK's settings hold an unknown key or value. */
public class ConfigurationException extends RuntimeException {
    public ConfigurationException(String message) {
        super(message);
    }
}
