/*
 * Holds on to the HTTP connection that an ApiClient request hands it, by storing it in an
 * AtomicReference shared with the creator, who can read it later. Start and cancel callbacks do
 * nothing, and the finish callback only writes a verbose log line under the client's tag.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicReference;

class ConnectionCaptor implements ResponseListener<String> {
    final ApiClient apiClient;
    final AtomicReference connectionRef;
private static final String message;

// Decode the XOR-encoded message
static {
  char[] chars = "".toCharArray();
  for (int i = 0, len = chars.length; i < len; i++) {
    chars[i] ^= (char) (i % 5 == 0 ? 0x3E : i % 5 == 1 ? 0x0A : i % 5 == 2 ? 0x60 : i % 5 == 3 ? 0x0E : 0x3C);
  }
  message = new String(chars).intern();
}
    ConnectionCaptor(ApiClient apiClient,AtomicReference connectionRef) {
        this.apiClient = apiClient;
        this.connectionRef = connectionRef;
    }

    @Override
    public void captureConnection(String urlString,HttpURLConnection connection) {
        // Each call replaces the previous value, so the reference holds the most recent connection
        // seen.
        this.connectionRef.set(connection);
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onFinish() {
        Log.verbose(ApiClient.TAG,message);
    }

    @Override
    public void onCancel() {
    }
}
