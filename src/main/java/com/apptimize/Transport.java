/*
 * Downloads a JSON array of entries on the dispatcher, passes it to the DATA listener and then
 * resets the owning Clock. start queues a single fetch, and later starts do nothing until stop
 * clears the flag. Listeners are stored per type, and a second listener for a type replaces the
 * first.
 */
package com.apptimize;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;

/** Fetches a store's entries from the server, on the SDK thread, and hands them to the listener of their type. */
class Transport {
    static final int DATA = 0;
    private static final String TAG = Transport.class.getSimpleName();
    private final Clock owner;
    private final NetworkFactory network;
    private final ApptimizeContext session;
    private final Map<Integer, EntriesListener> listeners = new HashMap<>();
    private boolean started;

    Transport(Clock owner, NetworkFactory network, ApptimizeContext session) {
        this.owner = owner;
        this.network = network;
        this.session = session;
    }

    synchronized void addListener(int type, EntriesListener listener) {
        listeners.put(type, listener);
    }

    synchronized void start() {
        if (!started) {
            started = true;
            session.getDispatcher().execute(this::fetch);
        }
    }

    synchronized void stop() {
        started = false;
    }

    private void fetch() {
        // When offline, the fetch is skipped and not retried here.
        if (session.getNetworkMonitor().isOffline()) {
            return;
        }
        try {
            HttpURLConnection connection = network.open();
            try {
                // The \\A delimiter makes next() return the whole response body as one token.
                JSONArray data = new JSONArray(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
                EntriesListener listener;
                synchronized (this) {
                    // started is checked again after the download, so a stop during the request
                    // drops the data; the listener is then called outside the lock.
                    listener = started ? listeners.get(DATA) : null;
                }
                if (listener != null) {
                    listener.onData(data);
                    owner.reset();
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException | JSONException e) {
            Log.error(TAG, "entries not fetched", e);
        }
    }
}
