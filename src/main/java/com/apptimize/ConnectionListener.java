/*
 * Callbacks for a connection's lifecycle, with each incoming message delivered as a parsed
 * JSONObject.
 */
package com.apptimize;

import org.json.JSONObject;

/** Told when the editor connection opens, closes and receives a message. */
interface ConnectionListener {
    void onConnected();

    void onDisconnected();

    void onMessage(JSONObject message);
}
