/*
 * Answers every dispatcher call by doing nothing, and getMessenger returns null, so callers must
 * cope with having no messenger.
 */
package com.apptimize;

import android.os.Message;
import android.os.Messenger;

/** The dispatcher before initialize(), and outside the service process: no process talks to this one. */
class NoOpMessageDispatcher extends MessageDispatcher {
    Messenger getMessenger() { return null; }
    void handleUpdate(Message message) {}
    void handleSync(Message message) {}
    void broadcastChange(String key, long generation) {}
}
