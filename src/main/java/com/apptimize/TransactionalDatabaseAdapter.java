/*
 * Receives sync callbacks and writes each pair, message, rule list and event list through the
 * owner, inside the transaction opened by the superclass. Nothing is committed until
 * markSuccessful and end are called.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public class TransactionalDatabaseAdapter extends DatabaseTransaction implements SyncListener {

    public TransactionalDatabaseAdapter(LocalDatabase db) {
        super(db);
    }

    @Override
    public void onPair(String key, String value) {
        owner.writePair(db, key, value);
    }

    @Override
    public void onMessage(String message) {
        owner.writeMessage(db, message);

    }

    @Override
    public void onRules(List<Flags> ruleEvents) {
        owner.writeRules(db, ruleEvents);

    }

    @Override
    public void writeEvents(List<Flags> events) {
        owner.writeEvents(db, events);
    }

}
