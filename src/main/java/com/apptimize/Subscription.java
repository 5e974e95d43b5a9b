/*
 * Wraps one Runnable on one Handler. runAfter and runNow both cancel first, and removeCallbacks
 * drops every pending post of that Runnable, so at most one post is left pending.
 */
package com.apptimize;

import android.os.Handler;

/** One task on a timer: run it after a delay (a new call replaces the pending one), run it now, or cancel it. */
class Subscription {
    private final Handler handler;
    private final Runnable task;

    Subscription(Handler handler, Runnable task) {
        this.handler = handler;
        this.task = task;
    }

    void runAfter(long delayMs) {
        cancel();
        handler.postDelayed(task, delayMs);
    }

    void runNow() {
        cancel();
        // runNow runs the task on the calling thread, not the handler's.
        task.run();
    }

    void cancel() {
        handler.removeCallbacks(task);
    }
}
