/*
 * Creates four SQLite tables and reads and writes them: pairs of text keys and values, messages,
 * and rules and events, which each store a sequence number beside a JSON body. The helpers take
 * the SQLiteDatabase as an argument and open no transaction themselves. beginRead and beginWrite
 * return the reader and writer objects built on this helper.
 */
package com.apptimize;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** The SDK's SQLite store: key/value pairs, messages, rules and events, read and written in transactions. */
class LocalDatabase extends SQLiteOpenHelper {
    private static final String TAG = LocalDatabase.class.getSimpleName();

    LocalDatabase(Context context, String name) {
        // Schema version 1 with no cursor factory; onUpgrade is empty, so a higher version number
        // would leave the tables as they are.
        super(context, name, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE pairs (key TEXT PRIMARY KEY, value TEXT)");
        db.execSQL("CREATE TABLE messages (id INTEGER PRIMARY KEY AUTOINCREMENT, body TEXT)");
        db.execSQL("CREATE TABLE rules (id INTEGER PRIMARY KEY AUTOINCREMENT, seq INTEGER, body TEXT)");
        db.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT, seq INTEGER, body TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    SyncListener beginRead() {
        return new TransactionalDatabaseAdapter(this);
    }

    EventWriteTransaction beginWrite() {
        return new EventWriteTransaction(this);
    }

    String readValue(SQLiteDatabase db, String key) {
        Cursor c = db.query("pairs", new String[]{"value"}, "key = ?", new String[]{key}, null, null, null);
        try {
            // A missing key gives null; the finally closes the cursor on both paths.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    List<JSONObject> readEvents(SQLiteDatabase db) {
        List<JSONObject> events = new ArrayList<>();
        // Ordered by the autoincrement id, so events come back in the order they were inserted;
        // bodies that fail to parse are logged and skipped.
        Cursor c = db.query("events", new String[]{"body"}, null, null, null, null, "id");
        try {
            while (c.moveToNext()) {
                JSONObject event = parse(c.getString(0));
                if (event != null) events.add(event);
            }
        } finally {
            c.close();
        }
        return events;
    }

    int countEvents(SQLiteDatabase db) {
        // Counts every row, including bodies that would fail to parse.
        return (int) DatabaseUtils.queryNumEntries(db, "events");
    }

    JSONObject readLatestEvent(SQLiteDatabase db) {
        // Highest id first with limit 1 picks the newest row; an empty table or an unreadable body
        // gives null.
        Cursor c = db.query("events", new String[]{"body"}, null, null, null, null, "id DESC", "1");
        try {
            return c.moveToFirst() ? parse(c.getString(0)) : null;
        } finally {
            c.close();
        }
    }

    void writePair(SQLiteDatabase db, String key, String value) {
        ContentValues row = new ContentValues();
        row.put("key", key);
        row.put("value", value);
        // CONFLICT_REPLACE makes this an upsert: writing a key that exists replaces its value.
        db.insertWithOnConflict("pairs", null, row, SQLiteDatabase.CONFLICT_REPLACE);
    }

    void writeMessage(SQLiteDatabase db, String message) {
        ContentValues row = new ContentValues();
        row.put("body", message);
        db.insert("messages", null, row);
    }

    void writeRules(SQLiteDatabase db, List<Flags> rules) {
        // Clearing first leaves the table holding only the rules written by this call; an empty
        // list leaves it empty.
        db.delete("rules", null, null);
        insert(db, "rules", rules);
    }

    void writeEvents(SQLiteDatabase db, List<Flags> events) {
        insert(db, "events", events);
    }

    void deleteEvents(SQLiteDatabase db, List<JSONObject> events) {
        for (JSONObject event : events) {
            // Rows are matched by seq, not id, so every stored row with that sequence number goes,
            // and an event without the field matches seq 0.
            db.delete("events", "seq = ?", new String[]{String.valueOf(event.optLong(Flags.SEQUENCE))});
        }
    }

    private static void insert(SQLiteDatabase db, String table, List<Flags> events) {
        for (Flags event : events) {
            // The try is per event, so one that fails to serialize is logged and the rest are
            // still inserted.
            try {
                ContentValues row = new ContentValues();
                row.put("seq", event.sequenceNumber);
                row.put("body", event.toJson().toString());
                db.insert(table, null, row);
            } catch (JSONException e) {
                Log.error(TAG, "event not written", e);
            }
        }
    }

    private static JSONObject parse(String body) {
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            Log.error(TAG, "stored event unreadable", e);
            return null;
        }
    }
}
