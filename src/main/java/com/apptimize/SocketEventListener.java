/*
 * Pure forwarder: each WebSocket callback calls exactly one ServerConnection method with the same
 * arguments, and text and binary messages go to separate handlers.
 */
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
        connection.handleTextMessage(payload);
    }

    void onMessage(byte[] payload) {
        connection.handleBinaryMessage(payload);
    }

    /**
     * The close code and reason pass through unchanged.
     */
    void onClose(int code, String reason) {
        connection.onClosed(code, reason);
    }

    void onError(Exception ex) {
        connection.handleFailure(ex);
    }
}
