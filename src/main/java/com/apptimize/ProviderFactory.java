/*
 * Returns a new DefaultProvider as the ExperimentProvider on every call.
 */
package com.apptimize;

public class ProviderFactory {
    public static ExperimentProvider create() {
        return new DefaultProvider();
    }
}
