package com.apptimize;

class FlushTask implements Runnable {
    final SocketClient socketClient;

    FlushTask(final SocketClient socketClient) {

        this.socketClient = socketClient;
    }

    @Override
    public void run() {
        synchronized (this.socketClient) {
            if (this.socketClient.state == ConnectionState.DISCONNECTED) {
                this.socketClient.subscribe();
            }
        }
    }
}
