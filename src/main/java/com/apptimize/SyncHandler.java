/*
 * Dispatches each Message on the given looper, by its what code, to one MultiProcessSyncer method;
 * codes outside 1 to 6 are dropped without effect.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** Takes the clients' messages in the service process (the what codes of ApptimizeServiceClient). */
class SyncHandler extends Handler {
    private final MultiProcessSyncer syncer;

    SyncHandler(MultiProcessSyncer syncer, Looper looper) {
        super(looper);
        this.syncer = syncer;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1: syncer.handleUpdate(msg); break;
            case 2: syncer.onRegister(msg); break;
            case 3: syncer.handleSync(msg); break;
            case 4: syncer.handlePing(msg); break;
            case 5: syncer.handleRelease(msg); break;
            // Code 6 is the only one that does not pass the message on.
            case 6: syncer.broadcastStop(); break;
        }
    }
}
