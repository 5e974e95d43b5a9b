package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public class TransactionalDatabaseAdapter extends DatabaseTransaction implements SyncListener {

    public TransactionalDatabaseAdapter(LocalDatabase db) {
        super(db);
    }

    @Override
    public void onPair(String k, String v) {
        owner.writePair(db, k, v);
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
    public void writeEvents(List<Flags> rulesMatched) {
        owner.writeEvents(db, rulesMatched);
    }

}
