/*
 * Two separate single-thread executors, each with its own daemon thread. Tasks on one run in order
 * but may interleave with those on the other, and neither thread keeps the process alive.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The background executors of the experiment manager. */
final class ThreadPool {
    static final ExecutorService executor = Executors.newSingleThreadExecutor(ThreadPool::daemon);
    static final ExecutorService taskExecutor = Executors.newSingleThreadExecutor(ThreadPool::daemon);

    private static Thread daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, ThreadPool.class.getSimpleName());
        thread.setDaemon(true);
        return thread;
    }
}
