/*
 * Re-subscribes a ServerConnection when its state is DISCONNECTED, checking and subscribing while
 * holding the connection's own monitor.
 */
package com.apptimize;

class FlushTask implements Runnable {
    final ServerConnection socketClient;

    FlushTask(final ServerConnection socketClient) {

        this.socketClient = socketClient;
    }

    @Override
    public void run() {
        synchronized (this.socketClient) {
            if (this.socketClient.state == SyncState.DISCONNECTED) {
                this.socketClient.subscribe();
            }
        }
    }
}
