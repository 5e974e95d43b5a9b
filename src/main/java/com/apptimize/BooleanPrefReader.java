/*
 * Reads one boolean from the store's preferences for the app context, using defValue when the key
 * is absent. It publishes the result into a shared AtomicReference, so the code that scheduled the
 * read can pick it up afterwards.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

class BooleanPrefReader implements Runnable {
    final AtomicReference value;
    final Context appContext;
    final String key;
    final boolean defValue;
    final PreferenceStore store;

    BooleanPrefReader(PreferenceStore store, AtomicReference value, Context appContext, String key, boolean defValue) {
        this.store = store;
        this.appContext = appContext;
        this.value = value;
        this.key = key;
        this.defValue = defValue;
    }

    @Override
    public void run() {
        value.set(store.getPreferences(appContext).getBoolean(key, defValue));
    }
}
