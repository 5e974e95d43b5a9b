/*
 * Holds the current ConfigRecord in memory and mirrors it to Storage. setRecord writes the record
 * through, and refresh replaces memory with what the file holds. A stored value that is absent or
 * fails to parse becomes null.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** The configuration record in use, kept in a Storage. */
class StateStore {
    private final Storage storage;
    private final ApptimizeContext context;
    private ConfigRecord record;

    StateStore(Storage storage, ApptimizeContext context, boolean load) {
        this.storage = storage;
        this.context = context;
        // With load false, the record stays null until setRecord or refresh is called.
        if (load) {
            refresh();
        }
    }

    synchronized ConfigRecord getRecord() {
        return record;
    }

    synchronized void setRecord(ConfigRecord record) {
        this.record = record;
        save();
    }

    synchronized void refresh() {
        record = load();
    }

    synchronized void save() {
        save(record);
    }

    ConfigRecord load() {
        JSONObject json = storage.load();
        try {
            return json != null ? ConfigRecord.fromJson(json, context) : null;
        } catch (JSONException | RuntimeException e) {
            context.getErrorReporter().report(ErrorCategory.PARSING, e);
            return null;
        }
    }

    void save(ConfigRecord record) {
        try {
            storage.save(record != null ? record.toJson() : null);
        } catch (JSONException e) {
            context.getErrorReporter().report(ErrorCategory.PARSING, e);
        }
    }
}
