/*
 * Wraps a Java-WebSocket client and turns its callbacks into calls on a SocketEventListener; the
 * header lines are parsed once and sent with every connection. open, close and send are
 * synchronized on this object, so they see one socket at a time.
 */
package com.apptimize;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.java_websocket.handshake.ServerHandshake;

/** The editor connection's WebSocket, on Java-WebSocket: each open makes a new connection. */
class WebSocketClient {
    private final URI uri;
    private final SocketEventListener listener;
    private final Map<String, String> headers = new HashMap<String, String>();
    private org.java_websocket.client.WebSocketClient socket;

    WebSocketClient(URI uri, SocketEventListener listener, List<String> headers) {
        this.uri = uri;
        this.listener = listener;
        for (String header : headers) {
            // Split at the first colon only, so "X-Token: a:b" gives name "X-Token" and value
            // "a:b"; a line without a colon gets an empty value, and a repeated name keeps the
            // last value.
            String[] parts = header.split(":", 2);
            this.headers.put(parts[0].trim(), parts.length > 1 ? parts[1].trim() : "");
        }
    }

    synchronized void open() {
        socket = new org.java_websocket.client.WebSocketClient(uri, headers) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                listener.onOpen();
            }

            @Override
            public void onMessage(String message) {
                listener.onMessage(message);
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                // Copies the remaining bytes into a new array, advancing the buffer's position, so
                // the listener gets a plain byte array.
                byte[] payload = new byte[bytes.remaining()];
                bytes.get(payload);
                listener.onMessage(payload);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                listener.onClose(code, reason);
            }

            @Override
            public void onError(Exception ex) {
                listener.onError(ex);
            }
        };
        // connect returns at once; onOpen and the other callbacks arrive later on the library's
        // own thread.
        socket.connect();
    }

    synchronized void close() {
        // Before the first open there is no socket, and close does nothing.
        if (socket != null) {
            socket.close();
        }
    }

    synchronized void send(byte[] payload) {
        // send needs open to have set socket first.
        socket.send(payload);
    }
}
