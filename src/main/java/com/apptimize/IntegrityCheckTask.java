/*
 * Makes one synchronous verification call with the app's package name and key, and writes the
 * answer into an AtomicBoolean shared with whoever created the task. That way a caller on another
 * thread can read the result. Only IOException is caught; it is logged as a warning and stored as
 * false.
 */
package com.apptimize;

import android.content.Context;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/** Asks the app-key server whether the app key is genuine; a failed request counts as no. */
class IntegrityCheckTask implements Runnable {
    private final String appKey;
    private final SynchronousHttpsClient client;
    private final Context context;
    private final ApptimizeContext apptimizeContext;
    private final AtomicBoolean succeeded;

    IntegrityCheckTask(String appKey, SynchronousHttpsClient client, Context context, ApptimizeContext apptimizeContext, AtomicBoolean succeeded) {
        this.appKey = appKey;
        this.client = client;
        this.context = context;
        this.apptimizeContext = apptimizeContext;
        this.succeeded = succeeded;
    }

    @Override
    public void run() {
        try {
            // The boolean from verifyAppKey is stored as is, so after a run that returns normally
            // the value is either the server's answer or false.
            succeeded.set(client.verifyAppKey(context.getPackageName(), appKey));
        } catch (IOException e) {
            Log.warn(AppEnvironment.tag, "integrity check failed", e);
            succeeded.set(false);
        }
    }
}
