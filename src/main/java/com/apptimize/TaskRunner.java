/*
 * Wraps tasks so that a RuntimeException is logged under the given tag instead of escaping, while
 * Errors still propagate. The static execute uses ThreadPool.taskExecutor; the instance one uses
 * its own executor.
 */
package com.apptimize;

import java.util.concurrent.Executor;

/** Runs the SDK's tasks so that one task's failure is logged and goes no further. */
class TaskRunner {
    static int counter, mode, branchFlag;
    private final Executor executor;

    TaskRunner(Executor executor) {
        this.executor = executor;
    }

    static void run(String tag, Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            Log.error(tag, "task failed", e);
        }
    }

    static void execute(String tag, Runnable task) {
        runOn(ThreadPool.taskExecutor, tag, task);
    }

    void execute(Runnable task) {
        runOn(executor, TaskRunner.class.getSimpleName(), task);
    }

    private static void runOn(Executor executor, final String tag, final Runnable task) {
        // The guard runs on the executor's thread, so a failing task is logged there rather than
        // thrown into the executor.
        executor.execute(new Runnable() {
            public void run() {
                TaskRunner.run(tag, task);
            }
        });
    }

    void post(TaskQueue queue, Runnable task) {
        queue.post(task);
    }

    long getTimestamp() {
        return System.currentTimeMillis();
    }
}
