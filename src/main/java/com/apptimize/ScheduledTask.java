/*
 * Each run sends an empty JSON object, and only when isOpen reports the connection open; otherwise
 * it does nothing.
 */
package com.apptimize;

import org.json.JSONObject;

/** The editor connection's heartbeat: an empty message while the connection is open. */
class ScheduledTask implements Runnable {
    private final ServerConnection connection;

    ScheduledTask(ServerConnection connection) {
        this.connection = connection;
    }

    @Override
    public void run() {
        if (connection.isOpen()) {
            connection.send(new JSONObject());
        }
    }
}
