/*
 * Static logging helpers. Plain names and name=value pairs always go to the verbose log, while
 * payload records are written only between start and stop. The flag is volatile so a start on one
 * thread is seen by recording threads.
 */
package com.apptimize;

import org.json.JSONObject;

/** Records what the SDK does as trace lines in the log; the editor connection's traffic while it is started. */
class EventRecorder {
    private static final String TAG = EventRecorder.class.getSimpleName();
    private static volatile boolean started;

    static void start() {
        started = true;
    }

    static void stop() {
        started = false;
    }

    static void record(String name) {
        Log.verbose(TAG, name);
    }

    static void recordValue(String name, long value) {
        Log.verbose(TAG, name + '=' + value);
    }

    static void record(String name, JSONObject payload) {
        if (started) {
            Log.verbose(TAG, name + ' ' + payload);
        }
    }
}
