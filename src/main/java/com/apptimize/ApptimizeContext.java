/*
 * One object handed to the SDK's parts for the services they share. Each instance makes its own
 * dispatcher, timers and task runner, the runner working on the shared ThreadPool executor, while
 * the options, reporter, core and network monitor come from the constructor.
 */
package com.apptimize;

import java.util.concurrent.Executors;

/** The services that the SDK's parts share: its thread, timers, task runner, options, error reporter and core. */
public class ApptimizeContext {
    static boolean debugMode;

    private final ApptimizeOptions options;
    private final ApptimizeConfig reporter;
    private final ApptimizeCore core;
    private final ConnectivityMonitor networkMonitor;
    /**
     * Backed by Executors.newSingleThreadExecutor, whose one thread runs the submitted tasks one
     * after another.
     */
    private final TaskExecutor dispatcher = new TaskExecutor(Executors.newSingleThreadExecutor());
    private final TimerFactory timers = new TimerFactory();
    private final TaskRunner taskRunner = new TaskRunner(ThreadPool.taskExecutor);

    ApptimizeContext(ApptimizeOptions options, ApptimizeConfig reporter, ApptimizeCore core, ConnectivityMonitor networkMonitor) {
        this.options = options;
        this.reporter = reporter;
        this.core = core;
        this.networkMonitor = networkMonitor;
    }

    TaskExecutor getDispatcher() { return dispatcher; }
    ApptimizeConfig getErrorReporter() { return reporter; }
    ApptimizeCore getCore() { return core; }
    ConnectivityMonitor getNetworkMonitor() { return networkMonitor; }
    ApptimizeOptions getOptions() { return options; }
    TimerFactory getTimers() { return timers; }
    TaskRunner getTaskRunner() { return taskRunner; }
}
