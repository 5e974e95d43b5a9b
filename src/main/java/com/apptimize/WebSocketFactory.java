/*
 * Creates a new WebSocketClient from the URI, listener and header lines on each call; nothing is
 * kept between calls.
 */
package com.apptimize;

import java.net.URI;
import java.util.List;

/** Makes the editor connection's WebSocket. */
class WebSocketFactory {
    WebSocketClient create(URI uri, SocketEventListener listener, List<String> headers) {
        return new WebSocketClient(uri, listener, headers);
    }
}
