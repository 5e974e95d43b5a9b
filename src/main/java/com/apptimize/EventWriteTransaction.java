/*
 * Adds event deletion to the base transaction by delegating to its owner with the transaction's
 * database.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/** A write transaction that can also delete the events that were uploaded. */
class EventWriteTransaction extends TransactionalDatabaseAdapter {
    EventWriteTransaction(LocalDatabase db) {
        super(db);
    }

    void delete(List<JSONObject> events) {
        owner.deleteEvents(db, events);
    }
}
