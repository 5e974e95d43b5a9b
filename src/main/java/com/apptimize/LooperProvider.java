/*
 * Creates and starts one daemon HandlerThread named after this class on first request; the
 * synchronized getter makes calls that arrive together share that same started thread.
 */
package com.apptimize;

import android.os.HandlerThread;

/** The one thread of this process on which the messages from other processes are handled. */
class LooperProvider extends HandlerThread {
    private static LooperProvider instance;

    private LooperProvider() {
        super(LooperProvider.class.getSimpleName());
        setDaemon(true);
    }

    static synchronized LooperProvider getInstance() {
        if (instance == null) {
            instance = new LooperProvider();
            instance.start();
        }
        return instance;
    }
}
