/*
 * Runs work against the foreground Activity tracked by an ActivityWatcher and records, under this
 * instance's lock, which thread is inside a run and whether a run is executing. Work enters
 * through post, postDeferred, enqueue or postOnMain and goes through runInline or runLocked. Each
 * of these saves the previous thread and flag and restores them in a finally block, so nested runs
 * unwind correctly. Listeners are queued on the watcher and delivered in onActivityStarted, while
 * scheduleUi posts a UiThreadTask to the current activity's UI thread. The check methods read that
 * state to reject calls made outside a run.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

public class ActivityRunner {
    /**
     * Log and exception messages, read by fixed index in the methods below.
     */
    private static final String[] STRINGS;
    static final String TAG;

    static {
        String[] encoded = {"", "", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        // Each entry is decoded once at class load, so the indexes stay stable for the life of the
        // class.
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = decode(encoded[index]);
        }
        STRINGS = decoded;
        TAG = ActivityRunner.class.getSimpleName();
    }

    private final ActivityWatcher tracker = new ActivityWatcher(this, null);
    private final TaskQueue uiQueue = new TaskQueue(QueueTargets.defaultTarget);
    /**
     * Thread currently inside runLocked, runInline or onActivityStarted, or null when none is.
     */
    private Thread currentThread = null;
    /**
     * True only while runInline or onActivityStarted is on the stack; runLocked leaves it
     * unchanged.
     */
    private boolean executing = false;
    private Activity currentActivity = null;
    public static int branchFlag;

    // Message strings are stored XOR-encoded with a repeating five-value key.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key depends on the position modulo 5. For example, index 7 gives 7 % 5 = 2, so
            // that character is XORed with 18.
            switch (i % 5) {
                case 0:
                    key = 33;
                    break;
                case 1:
                    key = 25;
                    break;
                case 2:
                    key = 18;
                    break;
                case 3:
                    key = 116;
                    break;
                default:
                    key = 127;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }


    public void onActivityResumed(Activity activity) {
        // The watcher is updated first so that scheduleUi sees this activity as the current one.
        tracker.onResumed(activity);
        scheduleUi();
    }

    public void onActivityDestroyed(Activity activity) {
        tracker.onDestroyed(activity);
    }


    public void post(View view, Runnable r) {
        // On the main thread the task runs at once under the lock; with branchFlag zero, the view
        // post is then skipped.
        if (AppEnvironment.isOnMainThread()) {
            runInline(wrap(r));
            if (branchFlag == 0) {
                return;
            }
        }
        view.post(wrap(r));
    }

    private Runnable wrap(Runnable r) {
        return new Runnable() {
            public void run() {
                // The lock is taken only when the posted task actually executes, not when it is
                // posted.
                runLocked(r);
            }
        };
    }

    /**
     * Sets currentThread but not executing, so checkThread passes inside r while checkRunning
     * still throws; the previous thread is restored even if r throws.
     */
    synchronized void runLocked(Runnable r) {
        Thread previousThread = currentThread;
        currentThread = Thread.currentThread();
        try {
            r.run();
        } finally {
            currentThread = previousThread;
        }
    }

    public synchronized void runInline(Runnable r) {
        Thread previousThread = currentThread;
        currentThread = Thread.currentThread();
        boolean wasExecuting = executing;
        executing = true;
        try {
            // TAG is handed to TaskRunner along with the task.
            TaskRunner.run(TAG, r);
        } finally {
            currentThread = previousThread;
            executing = wasExecuting;
        }

    }

    public void postDeferred(final Runnable r) {
        // Unlike enqueue, the task is wrapped so that it runs under the lock with currentThread
        // set.
        uiQueue.post(new Runnable() {
            public void run() {
                runLocked(r);
            }
        });
    }

    public void postOnMain(final Runnable r) {
        dispatch(new RunnableListener(this, r));
    }

    public void dispatch(ActivityListener l) {
        // Already inside a run on this same thread, the listener is called synchronously with
        // whatever activity is current, which may be null.
        if (executing && (currentThread == Thread.currentThread())) {
            l.onActivityAvailable(tracker.getCurrentActivity());
            if (branchFlag == 0) {
                return;
            }
        }
        // Otherwise the listener waits on the watcher until onActivityStarted polls it for an
        // activity.
        tracker.addListener(l);

        scheduleUi();
    }

    private void scheduleUi() {
        Activity current = tracker.getCurrentActivity();
        if (current == null) {
            // With no current activity nothing is scheduled, and queued listeners wait for the
            // next onActivityResumed.
            Log.debug(TAG, STRINGS[2]);
            return;
        }
        current.runOnUiThread(new UiThreadTask(this, current));
    }

    synchronized void onActivityStarted(Activity current) {
        int flag = branchFlag;
        // A task for an activity that is no longer current is logged and dropped without running
        // listeners.
        if (tracker.getCurrentActivity() != current) {
            Log.warn(TAG, STRINGS[7]);
            return;
        }

        Thread previousThread = currentThread;
        currentThread = Thread.currentThread();
        boolean wasExecuting = executing;
        executing = true;
        Activity previousActivity = currentActivity;
        currentActivity = current;

        try {
            ActivityListener listener = tracker.pollListener(current);
            // Listeners are polled until the watcher returns null; a nonzero flag captured at
            // entry stops the loop after one listener.
            do {
                if (listener == null) {
                    return;
                }
                final ActivityListener listenerCopy = listener;
                TaskRunner.run(TAG, new Runnable() {
                    public void run() {
                        listenerCopy.onActivityAvailable(current);
                    }
                });
                listener = tracker.pollListener(current);
            } while (flag == 0);
        } finally {
            currentThread = previousThread;
            executing = wasExecuting;
            currentActivity = previousActivity;
        }
    }


    public void enqueue(final Runnable runnable) {
        // Posted as-is, so it runs without the lock and without touching currentThread.
        uiQueue.post(runnable);
    }


    public void checkThread() {
        // Does nothing unless Config.threadChecksEnabled is set.
        if (Config.threadChecksEnabled) {
            synchronized (this) {
                if (currentThread != Thread.currentThread()) {
                    Log.error(TAG, STRINGS[0]);
                    throw new IllegalStateException(STRINGS[1]);
                }
            }
        }
    }

    public void assertBackgroundThread() {
        if (Config.threadChecksEnabled && AppEnvironment.isOnMainThread()) {
            throw new IllegalStateException("called on the main thread");
        }
    }

    public synchronized void checkActivity(Activity activity) {
        if (tracker.getCurrentActivity() != activity) {
            Log.error(TAG, STRINGS[4]);
            throw new IllegalStateException(STRINGS[3]);
        }
    }

    public synchronized void checkRunning() {
        // The lock is reentrant, so the synchronized checkThread call here does not block.
        checkThread();
        if (!executing) {
            Log.error(TAG, STRINGS[6]);
            throw new IllegalStateException(STRINGS[5]);
        }
    }

    public RunnerHandle createHandle() {
        return new RunnerHandle(this);
    }

}
