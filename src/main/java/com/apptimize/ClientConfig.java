/*
 * Holds the app key; access goes through static getter and setter methods that take the config
 * instance.
 */
package com.apptimize;

/** The app's own settings for the SDK: its app key. */
class ClientConfig {
    private String appKey;

    static String getAppKey(ClientConfig config) {
        return config.appKey;
    }

    static void setAppKey(ClientConfig config, String appKey) {
        config.appKey = appKey;
    }
}
