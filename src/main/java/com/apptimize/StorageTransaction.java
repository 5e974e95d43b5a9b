/*
 * Declares the reads available inside one store transaction, together with the calls that mark and
 * end it.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/** A transaction on the store, and what it reads. */
interface StorageTransaction {
    void markSuccessful();

    void end();

    String readValue(String key);

    List<JSONObject> readAll();

    int count();

    JSONObject latestEvent();
}
