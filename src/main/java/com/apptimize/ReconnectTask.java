/*
 * A TimerTask, so it runs on the thread of the java.util.Timer that schedules it; it only forwards
 * to onTimerFired.
 */
package com.apptimize;

import java.util.TimerTask;

/** Fires the editor connection's reconnect timer. */
class ReconnectTask extends TimerTask {
    private final ServerConnection connection;

    ReconnectTask(ServerConnection connection) {
        this.connection = connection;
    }

    @Override
    public void run() {
        connection.onTimerFired();
    }
}
