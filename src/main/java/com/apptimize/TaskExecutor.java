/*
 * Runs each task through TaskRunner on the wrapped service and remembers the thread that last ran
 * one, so checkThread can assert that callers are on it.
 */
package com.apptimize;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/** The SDK's own thread: runs its tasks in order, off the app's threads. */
class TaskExecutor implements Executor {
    private final ExecutorService service;
    /**
     * Volatile, so a check on another thread sees the latest worker; it stays null until the first
     * task runs, so checks fail everywhere before then.
     */
    private volatile Thread thread;

    TaskExecutor(ExecutorService service) {
        this.service = service;
    }

    public void execute(final Runnable task) {
        service.execute(new Runnable() {
            public void run() {
                thread = Thread.currentThread();
                TaskRunner.run(TaskExecutor.class.getSimpleName(), task);
            }
        });
    }

    boolean isEnabled() {
        return !service.isShutdown();
    }

    void checkThread() {
        if (Config.threadChecksEnabled && thread != Thread.currentThread()) {
            throw new IllegalStateException("not on the SDK thread");
        }
    }
}
