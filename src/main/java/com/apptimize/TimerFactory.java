/*
 * Creates Subscriptions that all share one main-looper Handler, so every such task runs on the
 * main thread, and separate daemon Timers for callers that need their own thread.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;

import java.util.Timer;

/** Makes the SDK's timers (tasks on the main looper, or a java.util.Timer of their own) and keeps the user id they run for. */
class TimerFactory {
    static final long PERIOD_MS = 30000L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    volatile Long userId;

    Subscription create(Runnable task) {
        return new Subscription(handler, task);
    }

    /** Sets the task going: it runs every period on the main looper until it is cancelled. */
    Subscription schedule(final Runnable task) {
        Subscription repeating = new Subscription(handler, new Runnable() {
            public void run() {
                // Posting the next run before the task runs lets a cancel from inside the task
                // remove it; otherwise the same runnable runs again 30000 ms later.
                handler.postDelayed(this, PERIOD_MS);
                task.run();
            }
        });
        repeating.runAfter(PERIOD_MS);
        return repeating;
    }

    Long getUserId() {
        return userId;
    }

    Timer newTimer() {
        return new Timer(true);
    }
}
