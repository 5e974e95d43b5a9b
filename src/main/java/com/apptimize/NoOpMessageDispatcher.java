package com.apptimize;

import android.os.Message;
import android.os.Messenger;

/** The dispatcher before initialize(): no process talks to this one yet. */
class NoOpMessageDispatcher extends MessageDispatcher {
    Messenger getMessenger() { return null; }
    void handleUpdate(Message message) {}
    void handleSync(Message message) {}
    void broadcastChange(String key, long generation) {}
}
