/*
 * An Executor whose execute posts the task to the main looper's queue and returns at once.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

final class QueueTargets {
    // the app's main thread
    static final Executor defaultTarget = new Handler(Looper.getMainLooper())::post;
}
