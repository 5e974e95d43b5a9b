package com.apptimize;

/** The SDK's entry point: its start and the state that its tasks share. */
public class Apptimize {
    static final Object lock = new Object();
    static final String logTag = Apptimize.class.getSimpleName();
    static boolean debugEnabled, offlineMode;
    static ConfigCache stateChecker;
    static ExperimentManager dataStore;
    static ExperimentManager2 manager;
    static ConnectivityMonitor runtime;
    static final java.util.Map<String, Object> pendingValues = new java.util.HashMap<>();

    public interface OnExperimentRunListener {
        void onExperimentRun(String testName, String variantName, boolean firstRun);
    }

    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }

    public static void initialize() {
    }

    static void onLoggingEnabled() {
    }
}
