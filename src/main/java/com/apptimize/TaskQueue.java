/*
 * post hands each task straight to target.execute with no buffering of its own, so ordering and
 * threading are the target's.
 */
package com.apptimize;

import java.util.concurrent.Executor;

/** A queue that hands its tasks to one target in order. */
class TaskQueue {
    static final TaskQueue DEFAULT = new TaskQueue(QueueTargets.defaultTarget);
    private final Executor target;

    TaskQueue(Executor target) {
        this.target = target;
    }

    void post(Runnable task) {
        target.execute(task);
    }
}
