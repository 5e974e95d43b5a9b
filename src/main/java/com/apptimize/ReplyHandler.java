/*
 * Runs on the looper passed in and dispatches each message to the client by its what code.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** Takes the service's messages to this process's client (the what codes of MultiProcessSyncer). */
class ReplyHandler extends Handler {
    private final ApptimizeServiceClient client;

    ReplyHandler(ApptimizeServiceClient client, Looper looper) {
        super(looper);
        this.client = client;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // Code 1 schedules a sync and 2 hands over a result, both receiving the whole Message.
            // Code 3 passes arg1 == 1 as a boolean to the listener if one is set, 4 calls
            // onConnected and 5 sets stopped; other codes are ignored.
            case 1: client.scheduleSync(msg); break;
            case 2: client.handleResult(msg); break;
            case 3: if (client.listener != null) client.listener.onEvent(msg.arg1 == 1); break;
            case 4: client.onConnected(); break;
            case 5: client.stopped = true; break;
        }
    }
}
