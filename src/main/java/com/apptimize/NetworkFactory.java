/*
 * Keeps one URL string and opens a new HttpURLConnection to it on every call, so a malformed URL
 * shows up only as an IOException from open.
 */
package com.apptimize;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/** Opens connections to the server address of the settings. */
class NetworkFactory {
    private final String url;

    NetworkFactory(String url) {
        this.url = url;
    }

    HttpURLConnection open() throws IOException {
        return (HttpURLConnection) new URL(url).openConnection();
    }
}
