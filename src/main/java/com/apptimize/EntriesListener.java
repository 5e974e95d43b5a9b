/*
 * Forwards each received JSON array straight to SnapshotStore.loadEntries; parsing errors reach
 * the caller as JSONException.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;

/** Loads the entries that the transport receives into the store. */
final class EntriesListener {
    private final SnapshotStore store;

    EntriesListener(SnapshotStore store) {
        this.store = store;
    }

    void onData(JSONArray entries) throws JSONException {
        store.loadEntries(entries);
    }
}
