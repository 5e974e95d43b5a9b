package com.apptimize;

/**
 * Delegates to the Apptimize initialization.
 */
public class ApptimizeInitializer {

    public static void initialize() {
        Apptimize.initialize();
    }
}
