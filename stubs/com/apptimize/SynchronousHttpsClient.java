package com.apptimize;

import java.io.IOException;

/**
 * Stand-in for the app-key server's HTTPS client: that server can't be had here, so this client always refuses
 * the key, and the app-key check stays in force.
 */
class SynchronousHttpsClient {
    boolean verifyAppKey(String packageName, String appKey) throws IOException {
        return false;
    }
}
