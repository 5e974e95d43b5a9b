/*
 * Declares a messenger getter, handlers for update and sync messages, and a broadcast of a change
 * carrying a key and a generation.
 */
package com.apptimize;

import android.os.Message;
import android.os.Messenger;

/** The service process's side of the messages between processes (MultiProcessSyncer). */
abstract class MessageDispatcher implements ActionDispatcher {
    abstract Messenger getMessenger();
    abstract void handleUpdate(Message message);
    abstract void handleSync(Message message);
    abstract void broadcastChange(String key, long generation);
}
