package com.apptimize;

/** The SDK's entry point: its start and the state that its tasks share. */
public class Apptimize {
    static final Object lock = new Object();

    public interface OnExperimentRunListener {
        void onExperimentRun(String testName, String variantName, boolean firstRun);
    }

    public interface OnExperimentsProcessedListener {
    }

    public static void initialize() {
    }

    static void onLoggingEnabled() {
    }
}
