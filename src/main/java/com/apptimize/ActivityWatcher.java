/*
 * Keeps a weak reference to the last resumed activity, which only a destroy of that same activity
 * clears, plus a thread-safe queue of waiting listeners taken in arrival order; resumes reach the
 * runner through dispatchResumed.
 */
package com.apptimize;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/** For an ActivityRunner: the activity resumed last (until it is destroyed) and the listeners waiting for it. */
class ActivityWatcher {
    private final ActivityRunner runner;
    private final Queue<ActivityListener> waiting = new ConcurrentLinkedQueue<>();
    /**
     * Weak, so the watcher does not keep an activity alive, and get() may return null after the
     * activity is collected.
     */
    private WeakReference<Activity> current = new WeakReference<>(null);

    ActivityWatcher(ActivityRunner runner, AccessMarker marker) {
        this.runner = runner;
    }

    synchronized void onResumed(Activity activity) {
        current = new WeakReference<>(activity);
    }

    synchronized void onDestroyed(Activity activity) {
        // Only the same instance clears it: if B was resumed after A, A's later destroy leaves B
        // current.
        if (current.get() == activity) {
            current = new WeakReference<>(null);
        }
    }

    synchronized Activity getCurrentActivity() {
        return current.get();
    }

    void addListener(ActivityListener listener) {
        waiting.add(listener);
    }

    /**
     * The activity argument is unused; listeners come out first-in first-out, and the result is
     * null when none are waiting.
     */
    ActivityListener pollListener(Activity activity) {
        return waiting.poll();
    }

    // A started or stopped activity changes nothing here: the runner works on the resumed one.
    void onStarted(Activity activity) {
    }

    void onStopped(Activity activity) {
    }

    static void dispatchResumed(ActivityWatcher watcher, Activity activity) {
        watcher.runner.onActivityResumed(activity);
    }
}
