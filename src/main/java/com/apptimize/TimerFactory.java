package com.apptimize;

import android.os.Handler;
import android.os.Looper;

import java.util.Timer;

/** Makes the SDK's timers (tasks on the main looper, or a java.util.Timer of their own) and keeps the user id they run for. */
class TimerFactory {
    private final Handler handler = new Handler(Looper.getMainLooper());
    volatile Long userId;

    Subscription create(Runnable task) {
        return new Subscription(handler, task);
    }

    Long getUserId() {
        return userId;
    }

    Timer newTimer() {
        return new Timer(true);
    }
}
