package com.apptimize;

/** Hands the WebSocket's events to the editor connection. */
class SocketEventListener {
    private final ServerConnection connection;

    SocketEventListener(ServerConnection connection) {
        this.connection = connection;
    }

    void onOpen() {
        connection.onOpen();
    }

    void onMessage(String payload) {
        ServerConnection.access$300(connection, payload);
    }

    void onMessage(byte[] payload) {
        ServerConnection.access$400(connection, payload);
    }

    void onClose(int code, String reason) {
        ServerConnection.access$500(connection, code, reason);
    }

    void onError(Exception ex) {
        ServerConnection.access$600(connection, ex);
    }
}
