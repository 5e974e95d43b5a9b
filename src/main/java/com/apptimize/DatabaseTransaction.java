/*
 * Each instance opens a writable database and begins a transaction when it is constructed, and its
 * reads go to the owner with that same database. Call markSuccessful and then end to commit;
 * calling end without markSuccessful rolls the transaction back.
 */
package com.apptimize;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.json.JSONObject;

/**
 * Represents a transaction on the database
 *
 */
public class DatabaseTransaction implements StorageTransaction {

    final LocalDatabase owner;

    protected SQLiteDatabase db;

    public DatabaseTransaction(LocalDatabase owner) {
        this.owner = owner;
        db = owner.getWritableDatabase();
        db.beginTransaction();
    }

    @Override
    public void markSuccessful() {
        db.setTransactionSuccessful();
    }

    @Override
    public void end() {
        try {
            db.endTransaction();
        } finally {
            db = null;
        }
    }

    @Override
    public String readValue(String key) {
        return owner.readValue(db, key);
    }

    @Override
    public List<JSONObject> readAll() {
        return owner.readEvents(db);
    }

    @Override
    public int count() {
        return owner.countEvents(db);
    }

    @Override
    public JSONObject latestEvent() {
        return owner.readLatestEvent(db);
    }
}
