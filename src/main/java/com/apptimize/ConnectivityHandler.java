/*
 * When a connectivity event turns the network on while the connection is STARTING or
 * RECONNECT_PENDING, it sets RECONNECT_PENDING and calls reconnect(), holding the connection's
 * lock for both the check and the update.
 */
package com.apptimize;

/** Opens the editor connection once the network is there, when it waits to start or to reconnect. */
class ConnectivityHandler implements Event {
    private final ServerConnection connection;

    ConnectivityHandler(ServerConnection connection) {
        this.connection = connection;
    }

    @Override
    public void onEvent(boolean on) {
        synchronized (connection) {
            if (on && (connection.state == SyncState.STARTING || connection.state == SyncState.RECONNECT_PENDING)) {
                connection.state = SyncState.RECONNECT_PENDING;
                connection.reconnect();
            }
        }
    }
}
