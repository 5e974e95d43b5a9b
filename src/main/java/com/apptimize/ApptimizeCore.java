/*
 * Coordinates tracking and cross-process messaging for the library. The constructor installs
 * placeholders: a no-op storage lock, a no-op message dispatcher and a DefaultTracker.
 * initialize(Context) replaces them with a PID-file lock, a MultiProcessSyncer (but only in the
 * service process) and a bound ApptimizeServiceClient tracker. After that, the event, flush, stop
 * and timing calls forward to whichever tracker or dispatcher is current. The service-process
 * check is cached in static fields, so it is shared by every instance.
 */
package com.apptimize;

import android.app.Application;
import android.content.Context;
import android.os.Message;
import android.os.Messenger;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ApptimizeCore {
    /**
     * Five-value XOR key used by decode for this class's string table.
     */
    private static final int[] KEY = {28, 107, 20, 28, 66};
    private static final String[] STRINGS = {decode(""), decode(""), decode(""), decode("")};
    private static final String TAG = ApptimizeCore.class.getSimpleName();

    private MessageDispatcher messageDispatcher;
    private Context context;
    private Tracker tracker;
    private ApptimizeConfig config;
    private ProcessLock storage;
    private Map<String, EventHandler> handlers;
    private boolean initialized = false;
    private boolean started = false;

    private static boolean inServiceProcess = false;
    private static boolean serviceChecked = false;
    public static boolean debugEnabled;

    // Each character is XORed with a five-value rotating key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        // The length check keeps the do-while from touching an empty array; character i is paired
        // with KEY[i % 5], so character 7 uses KEY[2].
        if (chars.length > 0)
        do {
            chars[i] ^= KEY[i % 5];
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

    /**
     * The placeholders let tracker and dispatcher calls made before initialize run without null
     * checks.
     */
    public ApptimizeCore(final ApptimizeConfig config) {
        this.config = config;
        storage = new NoOpProcessLock();
        handlers = new HashMap<String, EventHandler>();
        tracker = new DefaultTracker(this);
        messageDispatcher = new NoOpMessageDispatcher();
    }

    public void putHandler(final String key, final EventHandler eventHandler) {
        handlers.put(key, eventHandler);
    }

    public void initialize(Context c) {
        // Only an Application context is accepted; any other context throws before any field
        // changes.
        if (!(c instanceof Application)) {
            throw new IllegalArgumentException(STRINGS[1]);
        }
        context = c;
        // The lock file sits in the app's private files directory, so every process of the app
        // locks the same file.
        storage = new PidFileLock(new File(c.getFilesDir(), STRINGS[2]));
        initialized = true;
        // initialized must already be true here, because isServiceProcess reports true for any
        // uninitialized core and would pick the syncer in every process.
        messageDispatcher = isServiceProcess() ? new MultiProcessSyncer(this, context, config) : messageDispatcher;
        // The service client replaces the DefaultTracker and is bound at once.
        tracker = new ApptimizeServiceClient(this, context, config);
        tracker.bind();
    }

    public Messenger getMessenger() {
        // Before initialize there is no messenger, so null is returned.
        if (!initialized) return null;
        return messageDispatcher.getMessenger();
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isServiceProcess() {
        // An uninitialized core counts as the service process.
        if (!initialized) return true;
        // Comparing process names costs a lookup, so the result is computed once and kept in
        // static fields for all later calls.
        if (!serviceChecked) {
            inServiceProcess = AppEnvironment.getServiceProcessName(context, ApptimizeService.class.getName())
                    .equals(AppEnvironment.getCurrentProcessName(context));
            serviceChecked = true;
        }
        return inServiceProcess;
    }

    public void verifyServiceRunning() {
        if (!isServiceProcess()) {
            // Called outside the service process, this only logs and reports WRONG_PROCESS; it
            // does not throw.
            Log.error(TAG, STRINGS[3], new Exception());
            config.report(ErrorType.WRONG_PROCESS, new Exception());
        }
    }

    /**
     * release runs in finally, so the lock is freed even if the action throws. An IOException from
     * acquire or release is logged and reported rather than rethrown, and a runtime exception from
     * the action still propagates after release.
     */
    public void runWithStorageLock(final Runnable action) {
        try {
            storage.acquire();
            try {
                action.run();
            } finally {
                storage.release();
            }
        } catch (IOException ioe) {
            Log.error(TAG, STRINGS[0], ioe);
            config.report(ErrorType.STORAGE_LOCK_FAILED, ioe);
        }
    }

    public void trackEvent(String key, String methodName, long stamp, Object[] args) {
        tracker.sendTrack(key, methodName, stamp, args);
    }

    public void logEvent(String key, String methodName, long stamp, Object[] args) {
        tracker.sendEvent(key, methodName, stamp, args);
    }

    void handleMessage(Message m) {
        messageDispatcher.handleUpdate(m);
    }

    public void sendMessage(Message m) {
        messageDispatcher.handleSync(m);
    }

    public void recordTiming(String key, long stamp) {
        // Timings recorded before initialize are dropped.
        if (initialized) messageDispatcher.broadcastChange(key, stamp);
    }

    public void setEventListener(Event eventListener) {
        tracker.setListener(eventListener);
    }

    public void flush() {
        tracker.requestFlush();
    }

    public void stop() {
        tracker.requestStop();
    }

    public int getState() {
        // Returns the tracker's pid.
        return tracker.getPid();
    }

    EventHandler getHandler(String key) {
        return handlers.get(key);
    }

    public void start() {
        // The started flag makes repeated start calls bind the tracker only once.
        if (!started) {
            started = true;
            tracker.bind();
        }
    }
}
